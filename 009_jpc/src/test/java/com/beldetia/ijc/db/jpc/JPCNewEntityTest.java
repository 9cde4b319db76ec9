package com.beldetia.ijc.db.jpc;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.beldetia.ijc.db.jpc.dif.JPCFieldChemicalTerms;
import com.beldetia.ijc.db.jpc.dif.JPCNewCTFieldNT;
import com.beldetia.ijc.db.jpc.dif.JPCNewEntityNT;
import com.beldetia.ijc.db.jpc.dif.JPCNewEntityNTO;
import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFUpdateInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * A new JPC entity on the PostgreSQL server with the cartridge stand-in: table, molecule column,
 * index and fields; its rows through the DAO; structure queries in SQL; a chemical terms field;
 * the entity rebuilt from its stored description; its table set dropped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JPCNewEntityTest {

    private static JPCDb db;
    private static JPCEntity entity;
    /**
     * Reassigned after the rebuild in test c, so it always belongs to the current entity.
     */
    private static DFField structure;
    /**
     * Filled once in setup from the ids that insert returns; read by ids() and by the assertions
     * on single rows.
     */
    private static final Map<String, Object> IDS = new HashMap<>();

    @BeforeClass
    public static void createEntity() throws Exception {
        db = new JPCDb();
        JPCNewEntityNT nt = (JPCNewEntityNT) JPCDb.newType(db.schema.getEntities().getNewTypes(), JPCNewEntityNT.class);
        JPCNewEntityNTO opts = nt.getOptions();
        opts.setNewDFItemName("Compounds");
        opts.setTableName(new SchemaQualifiedName("public", "COMPOUNDS"));
        entity = (JPCEntity) nt.create(db.env).iterator().next();
        structure = DFFields.findStructureField(entity);
        DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        // The set gives each query a distinct answer. "CC.O" is two disconnected fragments (the
        // dot in SMILES), so only it has a whole fragment equal to "O".
        for (String smiles : new String[]{"CCO", "c1ccccc1O", "CC.O", "CCCC"}) {
            Map<String, Object> row = new HashMap<>();
            row.put(structure.getId(), smiles);
            DFUpdateInfo info = edp.insert(row, null, db.env);
            // A failed insert reports through getError instead of throwing, so it must be checked
            // here.
            assertNull(info.getError());
            IDS.put(smiles, info.getId());
        }
    }

    @AfterClass
    public static void drop() throws Exception {
        if (db != null) {
            db.drop();
        }
    }

    @Test
    public void aTableIndexFieldsAndRows() {
        assertEquals("sample", entity.getMoleculeType());
        assertTrue(entity.getTableSetInfo() instanceof JPCTableSetInfo);
        // The table was named COMPOUNDS, but the catalog is searched for 'compounds', so the name
        // is expected to be stored in lowercase. upper() makes the index name comparable whatever
        // case it was created in.
        assertEquals("COMPOUNDS_MOL_IDX", db.jt.queryForObject(
                "SELECT upper(indexname) FROM pg_indexes WHERE tablename = 'compounds' AND indexdef LIKE '%sortedchemindex%'", String.class));
        assertEquals(2, entity.getFields().getItems().size());
        // Asks for one id and one field. The only value in the map holds the stored structure,
        // which must read back as the text "CC.O".
        Map<Comparable<?>, Map<String, Object>> data = DFEntityDataProviders.find(entity).getData(
                Arrays.asList((Comparable<?>) IDS.get("CC.O")), Collections.singleton(structure), db.env);
        assertEquals("CC.O", String.valueOf(data.values().iterator().next().get(structure.getId())));
    }

    @Test
    public void bStructureQueriesRunOnTheServer() {
        // The three molecules with an oxygen contain "O"; butane does not.
        assertEquals(ids("CCO", "c1ccccc1O", "CC.O"), query(Operators.STRUCTURE_SUBSTRUCTURE, "O", null));
        // Superstructure means the row is contained in CCCCO, which is true of ethanol and butane
        // but not of phenol or CC.O.
        assertEquals(ids("CCO", "CCCC"), query(Operators.STRUCTURE_SUPERSTRUCTURE, "CCCCO", null));
        assertEquals(ids("CC.O"), query(Operators.STRUCTURE_EXACT_FRAGMENT, "O", null));
        assertEquals(ids("CCO"), query(Operators.STRUCTURE_PERFECT, "CCO", null));
        assertEquals(ids("CCO", "CCCC"), query(Operators.STRUCTURE_SIMILARITY, "CCC", o -> o.setDissimilarityThreshold(0.6f)));
        // The filter keeps matches whose atom count is over 3. Phenol has 7; ethanol and CC.O have
        // only 3, and butane has 4 but no oxygen.
        assertEquals(ids("c1ccccc1O"), query(Operators.STRUCTURE_SUBSTRUCTURE, "O", o -> o.setChemTermsFilter("atomCount() > 3")));
        // With a relevance order set, query() keeps the server's order instead of sorting, so the
        // exact sequence below is what is checked.
        List<?> ordered = query(Operators.STRUCTURE_SUBSTRUCTURE, "C", o -> o.setRelevance(StructureSearchOptions.RelevanceOrder.DESC));
        assertEquals(Arrays.asList(IDS.get("CCCC"), IDS.get("CC.O"), IDS.get("CCO")), ordered);
    }

    @Test
    public void cChemicalTermsFieldLivesWithItsTriggerAndIsRebuilt() throws Exception {
        JPCNewCTFieldNT nt = (JPCNewCTFieldNT) JPCDb.newType(entity.getFields().getNewTypes(), JPCNewCTFieldNT.class);
        SGCNewCTFieldNTO opts = (SGCNewCTFieldNTO) nt.getOptions();
        opts.setNewDFItemName("Atoms");
        opts.setFormula("atomCount()");
        // Creating the field adds a column to compounds and fills it for the existing rows, as the
        // next query shows.
        JPCFieldChemicalTerms ct = (JPCFieldChemicalTerms) nt.create(db.env).iterator().next();
        String col = ct.getColumns().get(0).getColumnName();
        // ORDER BY id gives insertion order. 3, 7, 3, 4 are the atom counts, without hydrogens, of
        // CCO, c1ccccc1O, CC.O and CCCC.
        assertEquals(Arrays.asList(3, 7, 3, 4), db.jt.queryForList("SELECT " + col + " FROM compounds ORDER BY id", Integer.class));
        assertEquals("atomCount()", ct.getFormula());

        // Changing the formula recomputes the stored rows, so every value doubles to 6, 14, 6, 8.
        ct.setFormula("atomCount() * 2", db.env);
        assertEquals(Arrays.asList(6, 14, 6, 8), db.jt.queryForList("SELECT " + col + " FROM compounds ORDER BY id", Integer.class));
        Map<String, Object> row = new HashMap<>();
        row.put(structure.getId(), "CCN");
        // A row inserted after the change must be filled with the new formula: CCN has 3 atoms, so
        // its value is 3 × 2 = 6.
        Object id = DFEntityDataProviders.find(entity).insert(row, null, db.env).getId();
        assertEquals(Integer.valueOf(6), db.jt.queryForObject("SELECT " + col + " FROM compounds WHERE id = ?", Integer.class, id));
        // The extra row is deleted so the entity is back to the four setup rows.
        DFEntityDataProviders.find(entity).deleteIds(Arrays.asList((Comparable<?>) id), db.env);

        DBSchemaImpl schema = db.schema;
        // Rebuilding must read the changed formula back, not the one the field was created with.
        DBEntityAbstractImpl rebuilt = schema.rebuildEntity((EntityInfo) entity.getXmlBean(), schema.getFieldInfos(entity.getId()), db.env);
        JPCFieldChemicalTerms ct2 = (JPCFieldChemicalTerms) rebuilt.getFields().findItemById(ct.getId());
        assertEquals("atomCount() * 2", ct2.getFormula());
        // The shared entity and structure field now point at the rebuilt objects, so test d and
        // query() act on them.
        entity = (JPCEntity) rebuilt;
        structure = DFFields.findStructureField(entity);

        // a formula whose values the integer column refuses is reported, not taken as done
        try {
            ct2.setFormula("atomCount() / 2", db.env);
            fail();
        } catch (IllegalStateException expected) {
        }

        // Removing with true must drop the field's column and its function as well, as the two
        // counts check.
        entity.getFields().remove(ct2, true, db.env);
        assertNull(entity.getFields().findItemById(ct.getId()));
        // In the pattern 'ctfn_%', the underscore is itself a single-character wildcard.
        assertEquals(0, count("SELECT count(*) FROM pg_proc WHERE proname ILIKE 'ctfn_%'"));
        // The column name is lowercased because unquoted identifiers are stored in lowercase in
        // the catalog.
        assertEquals(0, count("SELECT count(*) FROM information_schema.columns WHERE table_name = 'compounds' AND column_name = '" + col.toLowerCase() + "'"));
    }

    @Test
    public void dEntityRemovedWithItsTableSet() {
        DFEntity e = entity;
        // Removing with true drops the entity's table set too, so no compounds table is left in
        // pg_tables.
        db.schema.getEntities().remove(e, true, db.env);
        assertNull(db.schema.getEntities().findItemById(e.getId()));
        assertEquals(0, count("SELECT count(*) FROM pg_tables WHERE tablename = 'compounds'"));
    }

    private static int count(String sql) {
        // queryForObject expects exactly one row, which a count query always returns.
        return db.jt.queryForObject(sql, Integer.class);
    }

    /**
     * Looks up each SMILES in IDS and sorts the result so it compares equal to a sorted query()
     * result whatever order the arguments are given in.
     */
    private static List<Object> ids(String... smiles) {
        List<Object> ids = new ArrayList<>();
        for (String s : smiles) {
            ids.add(IDS.get(s));
        }
        // The raw cast is needed because List<Object> is not a list of Comparable. It works
        // because all ids are of one comparable type.
        Collections.sort((List) ids);
        return ids;
    }

    /**
     * Builds search options for the operator's search type and lets setup adjust them, for example
     * a threshold, a filter or a relevance order. The options go into the expression under
     * "jchemSearchOptions", and the query value carries both the parsed structure and the SMILES
     * text.
     */
    private static List<?> query(DFOperator op, String smiles, Consumer<StructureSearchOptions> setup) {
        StructureSearchOptions so = new StructureSearchOptions(ChemUtils.genSearchType(op));
        if (setup != null) {
            setup.accept(so);
        }
        DFTermExpression expr = new DFTermExpression(op, Arrays.asList(new DFTermField(structure),
                new DFTermValue(new MarvinStructure(smiles), smiles)), Collections.<String, Object>singletonMap("jchemSearchOptions", so));
        List<Object> ids = new ArrayList<>(DFEntityDataProviders.find(entity).queryForIds(expr, null, db.env));
        // Unordered results are sorted to match ids(); a result with a relevance order is left as
        // the server returned it.
        if (so.getRelevance() == StructureSearchOptions.RelevanceOrder.NONE) {
            Collections.sort((List) ids);
        }
        return ids;
    }
}
