/*
 * Creates JCC entities and chemical-terms fields against a JCCOracle test database and checks the
 * SQL text recorded there, plus the SQL of structure searches built on those entities. newEntity
 * adds an entity on a new table MOLS through its new-entity type, and each test starts from it or
 * from a table registered beforehand. query wraps one structure operator, the molecule "CCO" and
 * optional search settings into a statement, so a test changes only the operator and the settings
 * and compares the SQL that comes back.
 */
package com.beldetia.ijc.db.jcc;

import com.beldetia.dif.db.api.schema.StructureQuery;
import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.beldetia.ijc.db.jcc.dif.JCCExistingEntityNT;
import com.beldetia.ijc.db.jcc.dif.JCCFieldChemicalTerms;
import com.beldetia.ijc.db.jcc.dif.JCCNewCTFieldNT;
import com.beldetia.ijc.db.jcc.dif.JCCNewEntityNT;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The Oracle cartridge jobs followed through the code; the SQL they send is checked as text.
 */
public class JCCJobsTest {

    /** A new JCC entity on a new table "MOLS". */
    public static JCCEntity newEntity(JCCOracle db) {
        // The entity's new types are searched for the JCCNewEntityNT one. A null schema in the
        // table name leaves the schema out of the SQL, which gives the plain MOLS seen in the
        // assertions.
        JCCNewEntityNT nt = (JCCNewEntityNT) JCCOracle.newType(db.schema.getEntities().getNewTypes(), JCCNewEntityNT.class);
        nt.getOptions().setTableName(new SchemaQualifiedName(null, "MOLS"));
        // create returns the items it made, and the entity comes first.
        return (JCCEntity) nt.create(db.env).iterator().next();
    }

    /** The SQL of a structure query on the entity's structure field. */
    public static SQLSelectStatement query(JCCEntity e, DFOperator op, Consumer<StructureSearchOptions> setup) {
        // The search type comes from the operator, so every option that setup sets lands on
        // options that already fit the operator.
        StructureSearchOptions so = new StructureSearchOptions(ChemUtils.genSearchType(op));
        if (setup != null) {
            setup.accept(so);
        }
        // The operands are the entity's structure field and the value "CCO" with matching text.
        // The options travel in the expression's property map under "jchemSearchOptions". The
        // value becomes the statement's first bind parameter, as the next test checks.
        DFTermExpression expr = new DFTermExpression(op, Arrays.asList(new DFTermField(DFFields.findStructureField(e)),
                new DFTermValue(new MarvinStructure("CCO"), "CCO")), Collections.<String, Object>singletonMap("jchemSearchOptions", so));
        return new StructureQuery(e, expr).createStatement();
    }

    @Test
    public void newEntityMakesTableSequenceAndCartridgeIndex() throws Exception {
        JCCOracle db = new JCCOracle();
        JCCEntity e = newEntity(db);
        // The primary key is a plain INTEGER NOT NULL because its values come from the sequence
        // created alongside the table, not from the database.
        assertEquals("CREATE TABLE MOLS (ID INTEGER NOT NULL PRIMARY KEY, STRUCTURE CLOB NOT NULL)", db.last("CREATE TABLE"));
        assertTrue(db.last("CREATE SEQUENCE").startsWith("CREATE SEQUENCE MOLS"));
        // The sequence name in the DDL, taken after "CREATE SEQUENCE ", must be the name stored in
        // the entity's value-generator properties under "sequenceName".
        assertEquals(db.last("CREATE SEQUENCE").substring("CREATE SEQUENCE ".length()),
                e.getXmlBean().getValueGenerator().getProperties().getProperty("sequenceName"));
        // The index name is built from the table, the molecule type ("sample") and IDX, and the
        // index type is named after the molecule type too.
        assertEquals("CREATE INDEX MOLS_SAMPLE_IDX ON MOLS(STRUCTURE) INDEXTYPE IS CHORAL_OWNER.sample_idxtype", db.last("CREATE INDEX"));
        assertEquals("sample", e.getMoleculeType());
        assertEquals(Arrays.asList("ID", "STRUCTURE"), Arrays.asList(e.getFields().getItems().get(0).getName(),
                DFFields.findStructureField(e).getName()));
    }

    @Test
    public void chemicalTermsFieldMakesFunctionUpdateAndTrigger() throws Exception {
        JCCOracle db = new JCCOracle();
        JCCEntity e = newEntity(db);
        JCCNewCTFieldNT nt = (JCCNewCTFieldNT) JCCOracle.newType(e.getFields().getNewTypes(), JCCNewCTFieldNT.class);
        SGCNewCTFieldNTO opts = (SGCNewCTFieldNTO) nt.getOptions();
        opts.setFormula("logP('x')");
        JCCFieldChemicalTerms ct = (JCCFieldChemicalTerms) nt.create(db.env).iterator().next();
        String col = ct.getColumns().get(0).getColumnName();
        // "CREATE FUNCTION " is 16 characters long, so the function name runs from index 16 to the
        // next space.
        String fn = db.last("CREATE FUNCTION").substring(16, db.last("CREATE FUNCTION").indexOf(' ', 16));
        // The function name is FN_, the column name in upper case, and a number.
        assertTrue(fn, fn.matches("FN_" + col.toUpperCase() + "_[0-9]+"));
        // The formula goes into the SQL as a quoted literal with its single quotes doubled, so
        // logP('x') becomes 'logP(''x'')'.
        assertTrue(db.last("CREATE FUNCTION").contains(" (molecule in CLOB) \nRETURN NUMBER IS \nBEGIN \n"
                + "   RETURN CHORAL_OWNER.chemterm('logP(''x'')', molecule); \n"));
        // Existing rows with a structure get the new column filled once. The trigger then keeps it
        // current on every insert and update.
        assertEquals("UPDATE MOLS SET " + col + " = " + fn + "(STRUCTURE) WHERE STRUCTURE IS NOT NULL", db.last("UPDATE"));
        assertTrue(db.last("CREATE TRIGGER").contains("BEFORE INSERT OR UPDATE ON MOLS \n"));
        assertTrue(db.last("CREATE TRIGGER").contains(":NEW." + col + " := " + fn + "(:NEW.STRUCTURE);"));
    }

    @Test
    public void structureQueriesInSQL() throws Exception {
        JCCEntity e = newEntity(new JCCOracle());
        SQLSelectStatement sub = query(e, Operators.STRUCTURE_SUBSTRUCTURE, o -> {
            o.setRelevance(StructureSearchOptions.RelevanceOrder.DESC);
            o.setChemTermsFilter(" mass() > 10 ");
        });
        // The chemical-terms filter is trimmed and becomes an extra condition that must be above
        // 0.0. Descending relevance adds ORDER BY on the relevance function, and that call shares
        // the trailing 1 with the search call.
        assertEquals("SELECT MOLS.ID FROM MOLS WHERE CHORAL_OWNER.sample_search(MOLS.STRUCTURE, ?, 'SUBSTRUCTURE', 1) = 1"
                + " AND CHORAL_OWNER.chemterm('mass() > 10', MOLS.STRUCTURE) > 0.0 ORDER BY CHORAL_OWNER.sample_relevance(1) DESC", sub.getSQL());
        assertEquals("CCO", sub.getParameters().get(0).getValue());
        // A dissimilarity threshold of 0.3 turns into a similarity bound of 1 - 0.3 = 0.7.
        assertEquals("SELECT MOLS.ID FROM MOLS WHERE CHORAL_OWNER.sample_search(MOLS.STRUCTURE, ?, 'SIMILARITY') >= 0.7",
                query(e, Operators.STRUCTURE_SIMILARITY, o -> o.setDissimilarityThreshold(0.3f)).getSQL());
        // Double-bond stereo matching mode 1 is passed as an option string in place of a number.
        assertEquals("SELECT MOLS.ID FROM MOLS WHERE CHORAL_OWNER.sample_search(MOLS.STRUCTURE, ?, 'SUBSTRUCTURE', 'DBSMARKEDONLY..FULLFRAGMENT') = 1",
                query(e, Operators.STRUCTURE_EXACT_FRAGMENT, o -> o.setDoubleBondStereoMatchingMode(1)).getSQL());
    }

    @Test
    public void promotedTableHasAMoleculeTypeForItsQueries() throws Exception {
        JCCOracle db = new JCCOracle();
        // The existing table has an ID NUMBER column and a CLOB column MOL. No new table is
        // created for it.
        db.table("OLDMOLS", "ID", "NUMBER", "MOL", "CLOB");
        JCCExistingEntityNT nt = (JCCExistingEntityNT) JCCOracle.newType(db.schema.getEntities().getNewTypes(), JCCExistingEntityNT.class);
        nt.getOptions().setTableName(new SchemaQualifiedName(null, "OLDMOLS"));
        JCCEntity e = (JCCEntity) nt.create(db.env).iterator().next();
        // With no STRUCTURE column, the entity's structure field is the CLOB column MOL.
        assertEquals("MOL", DFFields.findStructureField(e).getName());
        // The promoted entity still searches through the "sample" functions, and the perfect-match
        // operator is sent as 'DUPLICATE'.
        assertEquals("SELECT OLDMOLS.ID FROM OLDMOLS WHERE CHORAL_OWNER.sample_search(OLDMOLS.MOL, ?, 'DUPLICATE') = 1",
                query(e, Operators.STRUCTURE_PERFECT, null).getSQL());
    }
}
