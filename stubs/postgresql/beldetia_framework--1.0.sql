-- Stand-in for the PostgreSQL chemistry cartridge. A molecule is kept as the text it was given
-- (SMILES); the searches work on that text: substructure is text containment, similarity the
-- Tanimoto coefficient of the sets of two-character pieces, chemical terms know atomCount().
\echo Use "CREATE EXTENSION beldetia_framework" to load this file. \quit

-- molecule type names, the modifier of Molecule('name') being the name's id
CREATE TABLE molecule_types (id serial PRIMARY KEY, name text NOT NULL UNIQUE);
INSERT INTO molecule_types (name) VALUES ('sample');

CREATE FUNCTION molecule_type_id(type_name text) RETURNS integer AS $$
DECLARE r integer;
BEGIN
    SELECT id INTO r FROM @extschema@.molecule_types WHERE name = type_name;
    IF r IS NULL THEN
        INSERT INTO @extschema@.molecule_types (name) VALUES (type_name) RETURNING id INTO r;
    END IF;
    RETURN r;
END $$ LANGUAGE plpgsql STRICT;

CREATE TYPE molecule;
CREATE FUNCTION molecule_in(cstring) RETURNS molecule AS 'textin' LANGUAGE internal IMMUTABLE STRICT;
CREATE FUNCTION molecule_out(molecule) RETURNS cstring AS 'textout' LANGUAGE internal IMMUTABLE STRICT;
CREATE FUNCTION molecule_typmod_in(cstring[]) RETURNS integer AS 'MODULE_PATHNAME' LANGUAGE C IMMUTABLE STRICT;
CREATE FUNCTION molecule_typmod_out(integer) RETURNS cstring AS 'MODULE_PATHNAME' LANGUAGE C IMMUTABLE STRICT;
CREATE TYPE molecule (INPUT = molecule_in, OUTPUT = molecule_out, TYPMOD_IN = molecule_typmod_in,
    TYPMOD_OUT = molecule_typmod_out, INTERNALLENGTH = VARIABLE, STORAGE = extended, COLLATABLE = true);
CREATE CAST (molecule AS text) WITHOUT FUNCTION AS IMPLICIT;
CREATE CAST (text AS molecule) WITHOUT FUNCTION AS ASSIGNMENT;
CREATE CAST (varchar AS molecule) WITHOUT FUNCTION AS ASSIGNMENT;

-- the structure part of the text (without CXSMILES extensions or query options after a space)
CREATE FUNCTION molecule_smiles(m molecule) RETURNS text AS
    $$ SELECT split_part(m::text, ' ', 1) $$ LANGUAGE sql IMMUTABLE STRICT;

-- query options: 'fullfragment', 'ignoretetrahedralstereo', 'dbsmarkedonly' joined by '..'
CREATE FUNCTION query_transform(q molecule, options text) RETURNS molecule AS
    $$ SELECT (molecule_smiles(q) || ' ' || options)::molecule $$ LANGUAGE sql IMMUTABLE STRICT;

-- query q is a substructure of target t
CREATE FUNCTION molecule_substructure(q molecule, t molecule) RETURNS boolean AS $$
    SELECT CASE WHEN o LIKE '%fullfragment%' THEN qs = ANY (string_to_array(ts, '.')) ELSE strpos(ts, qs) > 0 END
    FROM (SELECT split_part(q::text, ' ', 2) AS o) opts,
    LATERAL (SELECT CASE WHEN o LIKE '%ignoretetrahedralstereo%' THEN replace(molecule_smiles(q), '@', '') ELSE molecule_smiles(q) END AS qs,
                    CASE WHEN o LIKE '%ignoretetrahedralstereo%' THEN replace(molecule_smiles(t), '@', '') ELSE molecule_smiles(t) END AS ts) s
$$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_superstructure(q molecule, t molecule) RETURNS boolean AS
    $$ SELECT molecule_substructure(t, q) $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_duplicate(q molecule, t molecule) RETURNS boolean AS
    $$ SELECT molecule_smiles(q) = molecule_smiles(t) $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE OPERATOR |<| (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_substructure);
CREATE OPERATOR |>| (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_superstructure);
CREATE OPERATOR |=| (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_duplicate);

-- Tanimoto similarity (1 = most similar) of the sets of two-character pieces of the SMILES
CREATE FUNCTION molecule_pieces(m molecule) RETURNS SETOF text AS
    $$ SELECT substr(s, i, 2) FROM (SELECT molecule_smiles(m) AS s) x, generate_series(1, greatest(length(s) - 1, 1)) i $$
    LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_similarity(a molecule, b molecule) RETURNS real AS $$
    SELECT (SELECT count(*) FROM (SELECT molecule_pieces(a) INTERSECT SELECT molecule_pieces(b)) i)::real
         / (SELECT count(*) FROM (SELECT molecule_pieces(a) UNION SELECT molecule_pieces(b)) u)
$$ LANGUAGE sql IMMUTABLE STRICT;
CREATE OPERATOR |~| (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_similarity);

-- (query, least similarity)::sim_order |<~| target
CREATE TYPE sim_order AS (query molecule, threshold real);
CREATE FUNCTION molecule_similar(s sim_order, t molecule) RETURNS boolean AS
    $$ SELECT molecule_similarity(s.query, t) >= s.threshold $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE OPERATOR |<~| (LEFTARG = sim_order, RIGHTARG = molecule, FUNCTION = molecule_similar);

-- chemical terms: atomCount() and arithmetic and comparisons over it (true/false as 1/0)
CREATE FUNCTION chemterm(term text, mol molecule) RETURNS text AS $$
DECLARE
    atoms float8 := (SELECT count(*) FROM regexp_matches(molecule_smiles(mol), '\[[^]]*\]|Cl|Br|[BCNOPSFIbcnops]', 'g'));
    expr text := replace(term, 'atomCount()', '$1');
    r text;
BEGIN
    IF replace(expr, '$1', '') !~ '^[0-9. ()+*/<>=-]*$' THEN
        RAISE EXCEPTION 'Unknown chemical term: %', term;
    END IF;
    -- the count as a float: arithmetic over it is no integer division
    EXECUTE 'SELECT (' || expr || ')::text' INTO r USING atoms;
    RETURN CASE r WHEN 'true' THEN '1' WHEN 'false' THEN '0' ELSE r END;
END $$ LANGUAGE plpgsql IMMUTABLE STRICT;

-- chemical terms with NULL where they fail (the plug-ins replace it with the same function)
CREATE FUNCTION chemterm_safe(term text, mol molecule) RETURNS text RETURNS NULL ON NULL INPUT IMMUTABLE PARALLEL SAFE AS $$
BEGIN
    RETURN chemterm(term, mol);
EXCEPTION WHEN OTHERS THEN
    RETURN NULL;
END $$ LANGUAGE plpgsql;

-- molecules sort by size, then text (the order of a relevance ORDER BY)
CREATE FUNCTION molecule_cmp(a molecule, b molecule) RETURNS integer AS $$
    SELECT CASE WHEN length(a::text) <> length(b::text) THEN sign(length(a::text) - length(b::text))::integer
                WHEN a::text < b::text COLLATE "C" THEN -1 WHEN a::text > b::text COLLATE "C" THEN 1 ELSE 0 END
$$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_lt(a molecule, b molecule) RETURNS boolean AS $$ SELECT molecule_cmp(a, b) < 0 $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_le(a molecule, b molecule) RETURNS boolean AS $$ SELECT molecule_cmp(a, b) <= 0 $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_eq(a molecule, b molecule) RETURNS boolean AS $$ SELECT molecule_cmp(a, b) = 0 $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_ge(a molecule, b molecule) RETURNS boolean AS $$ SELECT molecule_cmp(a, b) >= 0 $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE FUNCTION molecule_gt(a molecule, b molecule) RETURNS boolean AS $$ SELECT molecule_cmp(a, b) > 0 $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE OPERATOR < (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_lt);
CREATE OPERATOR <= (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_le);
CREATE OPERATOR = (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_eq);
CREATE OPERATOR >= (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_ge);
CREATE OPERATOR > (LEFTARG = molecule, RIGHTARG = molecule, FUNCTION = molecule_gt);
CREATE OPERATOR CLASS molecule_ops DEFAULT FOR TYPE molecule USING btree AS
    OPERATOR 1 <, OPERATOR 2 <=, OPERATOR 3 =, OPERATOR 4 >=, OPERATOR 5 >, FUNCTION 1 molecule_cmp(molecule, molecule);

-- the structure index: a hash index over the text
CREATE FUNCTION molecule_hash(m molecule) RETURNS integer AS $$ SELECT hashtext(m::text) $$ LANGUAGE sql IMMUTABLE STRICT;
CREATE ACCESS METHOD sortedchemindex TYPE INDEX HANDLER hashhandler;
CREATE OPERATOR CLASS molecule_sortedchem_ops DEFAULT FOR TYPE molecule USING sortedchemindex AS
    OPERATOR 1 =, FUNCTION 1 molecule_hash(molecule);
