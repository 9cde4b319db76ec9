/*
 * Runs the inherited validator chain tests on PostgreSQL, and adds tests for structure entities,
 * upper-case table names and a database with an extension installed. fixture() creates a randomly
 * named schema and records it in a field, which the @After method drops with CASCADE. The
 * extension test instead creates a whole database and drops it with FORCE in finally. Each test
 * stores schema items through the fixture, writes an .ijs, runs the validator and looks for report
 * lines under the integrity stages.
 */
package com.beldetia.ijc.schema.validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The validator chain on PostgreSQL, each test in a new database schema.
 */
public class PostgresValidatorTest extends ValidatorChainTest {

    static final String URL = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
    static final String USER = System.getProperty("ijc.test.pg.user", "ijc");
    static final String PASSWORD = System.getProperty("ijc.test.pg.password", "ijc");

    /**
     * Set by fixture() and read by dropSchema; stays null when a test never calls fixture().
     */
    private String schema;

    @Override
    protected ValidatorFixture fixture() throws Exception {
        // Twelve hex characters from a random UUID prefixed with val_, made before the schema is
        // created on the base URL.
        schema = "val_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        sql("CREATE SCHEMA " + schema);
        return new ValidatorFixture(URL, USER, PASSWORD, schema);
    }

    @After
    public void dropSchema() throws Exception {
        if (schema != null) {
            // CASCADE drops the tables created inside the schema together with it.
            sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }

    /**
     * The cartridge checks reach the database for the molecule types each cartridge offers: none
     * without the cartridge, and a BYTEA column has no molecule type of the JPC's. Structure
     * columns need an index (JPC) or a domain index (JCC).
     */
    @Test
    public void cartridgeEntitiesWithoutTheirCartridges() throws Exception {
        ValidatorFixture db = fixture();
        db.storeSchema("S1", "Demo");
        // The structure column is BYTEA, so no molecule type is found for it.
        db.jdbc.execute("CREATE TABLE MOLS (ID INTEGER PRIMARY KEY, MOL BYTEA)");
        String structure = ValidatorFixture.P + "DBStandardField#" + ValidatorFixture.P + "DBJChemStructureImpl";
        // E5 and E6 share table MOLS; E6 also carries a MOLECULE_TYPE x-attribute.
        db.entity("S1", "E5", "Jpc", "MOLS", "F50", "jpc_entity_type", "");
        db.entity("S1", "E6", "Jcc", "MOLS", "F60", "jcc_entity_type", "<xAttr name=\"MOLECULE_TYPE\" value=\"Sample\"/>");
        // Each entity gets an id field on ID and a structure field on MOL, ids F50/F51 and
        // F60/F61.
        for (String e : new String[]{"5", "6"}) {
            db.field("S1", "E" + e, "F" + e + "0", "Id", ValidatorFixture.INT, "ID");
            db.item("S1", "E" + e, "F" + e + "1", "FIELD", structure, "<dbfield id=\"F" + e + "1\" name=\"Structure\" type=\""
                    + structure + "\" columns=\"MOL\" jdbcTypes=\"1111\"/>");
        }
        ValidatorFixture.Run run = new ValidatorFixture.Run(db.createIjs(tmp.newFolder(), "S1", "Demo"), false, false).execute();
        String integrity = "Schema integrity validation / ";
        assertNotNull(run.report.toString(), run.find(integrity + "Entity integrity", "JPC entity"));
        assertNotNull(run.find(integrity + "Entity integrity", "FAILURE Found Choral entity, but couldn't get any molecule types"));
        // The expected messages name the table as schema-qualified lower case, as PostgreSQL
        // stores an unquoted MOLS.
        assertNotNull(run.find(integrity + "Field integrity", "FAILURE No JPC index found in table '" + schema + ".mols' for structure field 'Structure', id F51"));
        assertNotNull(run.find(integrity + "Field integrity", "FAILURE Domain index not found or broken in table '" + schema + ".mols' for structure field 'Structure', id F61"));
    }

    /** An entity's table stored in upper case over PostgreSQL's lower-case table: its fields' columns are checked. */
    @Test
    public void tableStoredInUpperCase() throws Exception {
        ValidatorFixture db = fixture();
        db.storeSchema("S1", "Demo");
        String type = ValidatorFixture.P + "DBEntity";
        // Entity E3 names its table CPD in upper case, with a field on the missing column NOPE.
        db.item("S1", "S1", "E3", "ENTITY", type, "<dbentity id=\"E3\" name=\"Upper\" type=\"" + type
                + "\" tableType=\"TABLE\"><pk columnName=\"ID\" idFieldId=\"F8\"/><table>CPD</table></dbentity>");
        db.field("S1", "E3", "F8", "Id", ValidatorFixture.INT, "ID");
        db.field("S1", "E3", "F9", "Nope", ValidatorFixture.TEXT, "NOPE");
        ValidatorFixture.Run run = new ValidatorFixture.Run(db.createIjs(tmp.newFolder(), "S1", "Demo"), false, false).execute();
        assertNotNull(run.report.toString(), run.find("Schema integrity validation / Field integrity", "FAILURE Column 'NOPE' not found"));
    }

    /** With the cartridge stand-in installed, a JPC entity over an indexed MOLECULE column passes. */
    @Test
    public void jpcEntityWithTheCartridge() throws Exception {
        // nanoTime in base 36 gives a fresh database name for each run.
        String database = "val_jpc_" + Long.toString(System.nanoTime(), 36);
        sql(URL, "CREATE DATABASE " + database);
        String url = URL.replaceFirst("/[^/?]*(\\?|$)", "/" + database + "$1");
        try {
            sql(url, "CREATE EXTENSION beldetia_framework");
            ValidatorFixture db = new ValidatorFixture(url, USER, PASSWORD, "public");
            db.storeSchema("S1", "Demo");
            // MOL uses the extension's MOLECULE type and gets a sortedchemindex index.
            db.jdbc.execute("CREATE TABLE MOLS (ID INTEGER PRIMARY KEY, MOL MOLECULE('sample'))");
            db.jdbc.execute("CREATE INDEX MOLS_MOL ON MOLS USING sortedchemindex(MOL)");
            String structure = ValidatorFixture.P + "DBStandardField#" + ValidatorFixture.P + "DBJChemStructureImpl";
            db.entity("S1", "E5", "Jpc", "MOLS", "F50", "jpc_entity_type", "");
            db.field("S1", "E5", "F50", "Id", ValidatorFixture.INT, "ID");
            db.item("S1", "E5", "F51", "FIELD", structure, "<dbfield id=\"F51\" name=\"Structure\" type=\""
                    + structure + "\" columns=\"MOL\" jdbcTypes=\"1111\"/>");
            ValidatorFixture.Run run = new ValidatorFixture.Run(db.createIjs(tmp.newFolder(), "S1", "Demo"), false, false).execute();
            // No report line under either integrity stage may mention JPC.
            assertNull(run.report.toString(), run.find("Schema integrity validation / Entity integrity", "JPC"));
            assertNull(run.report.toString(), run.find("Schema integrity validation / Field integrity", "JPC"));
        } finally {
            // Dropped on the base URL WITH (FORCE), which ends any connections still open to the
            // database.
            sql(URL, "DROP DATABASE " + database + " WITH (FORCE)");
        }
    }

    static void sql(String sql) throws Exception {
        sql(URL, sql);
    }

    /**
     * One connection and statement per call, both closed by try-with-resources.
     */
    static void sql(String url, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
