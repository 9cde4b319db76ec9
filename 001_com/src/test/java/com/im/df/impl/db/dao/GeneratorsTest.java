/*
 * Covers the primary key value generators: each factory's name, description and suitable column
 * types, and the instances the factories create. It also checks how the DAO factory picks a DAO
 * for the Oracle platform from the generator an entity provides. GenEntity supplies that generator
 * by implementing the provider interface. The sequence tests check the Oracle sequence query and
 * drop operation, and the sequence options on Derby: their validation messages, the free names
 * they suggest, and the instance built from them.
 */
package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.GuidValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.JChemBaseValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.NullValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.RowIdValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.beldetia.ijc.mdif.MDBEntityCapability;
import com.beldetia.ijc.mdif.MEntity;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateInfo;
import com.im.ijcs.api.OperationDefinition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The primary key value generators: what each offers and suits, the GUID and sequence keys on the
 * sequence path of an Oracle platform, and the sequence options on Derby.
 */
public class GeneratorsTest {

    /**
     * An entity over a table in DaoDb.SCHEMA that hands the DAO factory a chosen value generator.
     */
    private static final class GenEntity extends MEntity implements DFValueGenerator.Provider {

        private final DFValueGenerator gen;

        GenEntity(String table, DFValueGenerator gen) {
            super(DaoDb.SCHEMA, table);
            this.gen = gen;
            // The table name is given without a schema.
            setTableName(new SchemaQualifiedName(null, table));
            addCapability(new MDBEntityCapability(this));
        }

        @Override
        public DFValueGenerator getValueGenerator() {
            return gen;
        }
    }

    @Test
    public void factoriesNameTheirGeneratorsAndSuitTheirKeyColumns() throws Exception {
        DatabasePlatform derby = DaoDb.get("derby").platform;
        DFValueGenerator.Factory[] factories = {new AutoValueGenerator.Factory(), new NullValueGenerator.Factory(),
            new GuidValueGenerator.Factory(), new RowIdValueGenerator.Factory(), new JChemBaseValueGenerator.Factory(),
            new SequenceValueGenerator.Factory(derby)};
        // The three arrays line up by index: factory i has the name names[i] and suits exactly the
        // types listed in suits[i].
        String[] names = {"Auto increment or identity", "None", "GUID", "Row id", "Structure table", "Sequence"};
        String[] suits = {"INTEGER", "INTEGER VARCHAR ROWID", "VARCHAR", "ROWID", "INTEGER", "INTEGER"};
        for (int i = 0; i < factories.length; i++) {
            DFValueGenerator.Factory f = factories[i];
            assertEquals(names[i], f.getName());
            assertFalse(f.getDescription().isEmpty());
            for (ColumnSQLType t : new ColumnSQLType[]{ColumnSQLType.INTEGER, ColumnSQLType.VARCHAR, ColumnSQLType.ROWID}) {
                // Each type is checked both ways. For the GUID factory, VARCHAR must be suitable
                // while INTEGER and ROWID must not, and a failure message names the factory and
                // the type.
                assertEquals(f.getId() + " " + t, suits[i].contains(t.name()), f.isSuitableForColumn(t));
            }
            // Index 5, the sequence factory, is not instantiated here; its default options lack a
            // sequence name, as the options test shows.
            if (i < 5) {
                DFValueGenerator g = f.createInstance(f.createOptions(null), false, DaoDb.env());
                assertEquals(f.getId(), g.getType());
                // Index 1, None, cannot insert rows. Index 2, GUID, is not automatic and is the
                // only generator whose createValue gives a value.
                assertEquals(i != 1, g.canInsertRows());
                assertEquals(i != 1 && i != 2, g.isAutomatic());
                assertEquals(i == 2, g.createValue() != null);
            }
        }
        // The GUID factory accepts null options, and two calls give two different values.
        DFValueGenerator guid = factories[2].createInstance(null, false, DaoDb.env());
        assertNotEquals(guid.createValue(), guid.createValue());
    }

    @Test
    public void oracleEntitiesGetTheirKeyFromTheGeneratorOrTheDatabase() throws Exception {
        DaoDb db = DaoDb.get("derby");
        String table = db.n("dao_guid_" + System.nanoTime() % 100000);
        // A VARCHAR(32) key column to receive the GUID.
        db.jt.execute("CREATE TABLE " + table + " (id VARCHAR(32) PRIMARY KEY, name VARCHAR(20))");
        try {
            DFValueGenerator guid = new GuidValueGenerator.Factory().createInstance(null, false, DaoDb.env());
            GenEntity e = new GenEntity(table, guid);
            e.setIdField(new DaoDb.TField(e, "id", String.class, new String[]{db.n("id")}, new ColumnSQLType[]{ColumnSQLType.VARCHAR}, null));
            db.field(e, "name", String.class, ColumnSQLType.VARCHAR);
            // Although built for Oracle, this DAO writes to the Derby table, as the read-back
            // below shows.
            DFDao dao = DFDaoFactory.createDao(DaoDb.oracle(), e);
            assertTrue(dao instanceof PKFromSequenceJdbcDao);
            DFUpdateInfo info = dao.insert(new java.util.HashMap<>(Collections.singletonMap("name", "g")), null, DaoDb.env());
            assertTrue(String.valueOf(info.getError()), info.isSuccessful());
            // The GUID key is 32 characters long and fills the column exactly.
            assertEquals(32, info.getId().toString().length());
            assertEquals("g", db.jt.queryForObject("SELECT name FROM " + table + " WHERE id = ?", String.class, info.getId()));

            // With the auto generator, the same table gets PKAfterInsertDao instead.
            assertTrue(DFDaoFactory.createDao(DaoDb.oracle(), new GenEntity(table, new AutoValueGenerator())) instanceof PKAfterInsertDao);
        } finally {
            db.drop(table);
        }
    }

    @Test
    public void sequenceGeneratorReadsOracleSequenceAndDropsIt() throws Exception {
        DatabasePlatform oracle = DaoDb.oracle();
        // The anonymous subclass reaches getSequenceQuery from inside and exposes it through
        // toString.
        SequenceValueGenerator gen = new SequenceValueGenerator(oracle, new SchemaQualifiedName(null, "ITEMS_SEQ")) {
            @Override
            public String toString() {
                return getSequenceQuery();
            }
        };
        assertEquals("select ITEMS_SEQ.nextval from dual", gen.toString());
        assertEquals("ITEMS_SEQ", gen.getDefinition().getProperty("sequenceName"));
        // Given without a schema, the name comes back qualified with APP.
        assertEquals(new SchemaQualifiedName("APP", "ITEMS_SEQ"), gen.getSequenceName());
        List<OperationDefinition> ops = new ArrayList<>();
        // Dropping the generator's artifacts yields one DROP_SEQUENCE operation that names the
        // schema and the sequence.
        gen.addDropArtifactsOperations(ops);
        assertEquals(OperationDefinition.Kind.DROP_SEQUENCE, ops.get(0).getKind());
        assertEquals("APP", ops.get(0).get("schema"));
        assertEquals("ITEMS_SEQ", ops.get(0).get("sequence"));
    }

    @Test
    public void sequenceOptionsValidateNamesAndSuggestFreeOnes() throws Exception {
        DaoDb db = DaoDb.get("derby");
        String base = "DAO_S" + System.nanoTime() % 100000;
        db.jt.execute("CREATE SEQUENCE " + base + "_SEQ");
        try {
            SequenceValueGenerator.Factory factory = new SequenceValueGenerator.Factory(db.platform);
            SequenceValueGeneratorOptions opts = (SequenceValueGeneratorOptions) factory.createOptions(null);
            // Fresh options have no name yet and say so.
            assertEquals("A sequence name is needed", opts.getErrorMessage());
            assertTrue(opts.getAvailableSequences().contains(new SchemaQualifiedName("APP", base + "_SEQ")));

            // A lower-case base name still finds the existing sequence: the base plus _SEQ, in
            // upper case.
            opts.setBaseName(new SchemaQualifiedName("APP", base.toLowerCase()));
            assertTrue(opts.isValid());
            assertEquals(base + "_SEQ", opts.getSequenceName().getTable());
            // When existing sequences are reused, a base with no sequence behind it is invalid.
            opts.setBaseName(new SchemaQualifiedName("APP", "none"));
            assertFalse(opts.isValid());

            // In create-new mode the suggestion skips the taken base_SEQ and becomes base_SEQ_2.
            opts.setCreateNew(true);
            opts.setBaseName(new SchemaQualifiedName("APP", base));
            assertEquals(new SchemaQualifiedName("APP", base + "_SEQ_2"), opts.getSequenceName());
            assertTrue(opts.isValid());
            // Naming the taken sequence directly gives an error that also offers the free name.
            opts.setSequenceName(new SchemaQualifiedName("APP", base + "_SEQ"));
            assertEquals("Sequence " + base + "_SEQ already exists; " + base + "_SEQ_2 is free", opts.getErrorMessage());
            // 130 characters exceed the 128 allowed.
            opts.setSequenceName(new SchemaQualifiedName("APP", String.join("", Collections.nCopies(130, "S"))));
            assertTrue(opts.getErrorMessage().endsWith("at most 128 are allowed"));
            opts.setSequenceName(new SchemaQualifiedName("NOSCHEMA", "S1"));
            assertEquals("Schema NOSCHEMA does not exist", opts.getErrorMessage());

            opts.setSequenceName(new SchemaQualifiedName("APP", "NEW_SEQ"));
            // The generator created from these options carries the chosen name.
            DFValueGenerator gen = factory.createInstance(opts, true, DaoDb.env());
            assertEquals(new SchemaQualifiedName("APP", "NEW_SEQ"), ((DFValueGenerator.Sequence) gen).getSequenceName());
        } finally {
            db.jt.execute("DROP SEQUENCE " + base + "_SEQ RESTRICT");
        }
    }

    @Test
    public void entityNoFactorySupportsGetsTheNoDaoMessage() throws Exception {
        // This plain entity has neither a capability nor a generator, and the factory must refuse
        // it.
        MEntity plain = new MEntity(DaoDb.SCHEMA, "plain");
        plain.setName("plain");
        try {
            DFDaoFactory.createDao(DaoDb.get("derby").platform, plain);
            fail();
        } catch (IllegalArgumentException ex) {
            // The message names the entity, its type (here null) and the database product.
            assertEquals("No data access is available for entity plain of type null on database Apache Derby", ex.getMessage());
        }
    }
}
