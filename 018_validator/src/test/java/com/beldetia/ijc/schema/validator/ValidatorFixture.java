/*
 * Builds a test database and fills it through the program's DAOs for the validator tests. The
 * constructor opens a data source from URL, user and schema, creates the metadata tables and two
 * data tables, CPD and ASSAY. storeSchema then writes one sound schema through item, entity, field
 * and custom, with calc, list, script and form building their XML. createIjs runs the admin tool's
 * createIJS command against the same database. Run wraps a SchemaValidator over the written file
 * and collects what its listeners report.
 */
package com.beldetia.ijc.schema.validator;

import static com.beldetia.ijc.admintool.AdminToolTestSupport.ijcadmin;

import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.schema.validator.api.CheckResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.beldetia.ijc.schema.validator.impl.SchemaValidator;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A database holding the metadata tables (made by the program's DAO), two data tables and schemas
 * stored through the DAOs; its .ijs files are written by {@code ijcadmin createIJS}.
 */
final class ValidatorFixture {

    /**
     * Prefix of the implementation type names; INT, TEXT, FLOAT and CALC join a field type and a
     * value type with '#'.
     */
    static final String P = "IJC_Default_Implementation_v1_";
    static final String INT = P + "DBStandardField#" + P + "DBIntegerImpl";
    static final String TEXT = P + "DBStandardField#" + P + "DBTextImpl";
    static final String FLOAT = P + "DBStandardField#" + P + "DBFloatField";
    static final String CALC = P + "DBCalculatedField#" + P + "DBFloatField";

    /**
     * Kept so that createIjs can hand the same connection to the admin tool.
     */
    final String url;
    final String user;
    final String password;
    final String dbSchema;
    final DatabasePlatform platform;
    final JdbcTemplate jdbc;

    /**
     * user and dbSchema may be null, and then no credentials or schema property is set. The tables
     * are created on every construction, so each fixture needs a new, empty database.
     */
    ValidatorFixture(String url, String user, String password, String dbSchema) throws Exception {
        this.url = url;
        this.user = user;
        this.password = password;
        this.dbSchema = dbSchema;
        Properties props = new Properties();
        props.setProperty("database.url", url);
        if (user != null) {
            props.setProperty("database.username", user);
            props.setProperty("database.password", password);
        }
        if (dbSchema != null) {
            props.setProperty("database.schema", dbSchema);
        }
        // The data source factory is chosen from the properties; platform and jdbc share this one
        // data source.
        BaseDataSource ds = DataSourceFactory.findDataSourceFactory(props).createDataSource(props);
        platform = AbstractDatabasePlatform.create(ds);
        jdbc = new JdbcTemplate(ds);
        // Metadata tables come first, since every DAO call in storeSchema writes into them.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        jdbc.execute("CREATE TABLE CPD (ID INTEGER PRIMARY KEY, NAME VARCHAR(50))");
        jdbc.execute("CREATE TABLE ASSAY (ID INTEGER PRIMARY KEY, CPD_ID INTEGER, VAL DOUBLE PRECISION)");
    }

    /**
     * Stores a sound schema: compounds (with a dynamic URL field) and their assays (with a
     * calculated field over a field of each) in a data tree, a form view, a script, a list, a
     * query, a user.
     */
    void storeSchema(String id, String name) {
        // The schema row is its own parent: schema, parent and item id are all id.
        item(id, id, id, "SCHEMA", "schema", "<schema id=\"" + id + "\"><name>" + name + "</name></schema>");
        entity(id, "E1", "Compounds", "CPD", "F1");
        field(id, "E1", "F1", "Id", INT, "ID");
        field(id, "E1", "F2", "Name", TEXT, "NAME");
        // F7 is stored with an empty implementation type and its type only in the XML, and its
        // pattern is filled from F1.
        item(id, "E1", "F7", "FIELD", "", "<dbfield id=\"F7\" name=\"Link\" type=\"" + P + "DBStandardField#" + P
                + "DBDynamicURLField\"><calculated formatPattern=\"http://x/{0}\"><field>F1</field></calculated></dbfield>");
        entity(id, "E2", "Assays", "ASSAY", "F3");
        field(id, "E2", "F3", "Id", INT, "ID");
        field(id, "E2", "F4", "Compound", INT, "CPD_ID");
        field(id, "E2", "F5", "Value", FLOAT, "VAL");
        // R1 leads from each assay's F4 (column CPD_ID) to the compound's F1 (column ID).
        item(id, id, "R1", "RELATIONSHIP", P + "Relationship", "<relationship id=\"R1\" type=\"MANY_TO_ONE\" srcEntityId=\"E2\""
                + " srcFieldId=\"F4\" dstEntityId=\"E1\" dstFieldId=\"F1\"><name>Assays of compound</name></relationship>");
        item(id, id, "D1", "DATATREE", P + "DataTree",
                "<datatree id=\"D1\" entityId=\"E1\"><name>Compounds</name><vertex relationshipId=\"R1\"/></datatree>");
        // CF2 reads F5 of its own entity with no relationship, and F2 of the compound over R1.
        custom(id, "E2", "CF2", "Double", "FIELD", CALC, calc("CF2", "F5", null, "F2", "R1"), 2, "alice");
        custom(id, "D1", "V1", "Form", "VIEW", P + "FormView", form("E1", "F2", "E2", "F5"), 2, "alice");
        custom(id, "D1", "SC1", "Hello", "SCRIPT", P + "Script", script("println 'hello'"), 2, "alice");
        // The list belongs to field F4, and its values 1 and 2 parse as integers, unlike the x of
        // the faulty list in the tests.
        custom(id, "F4", "L1", "Ids", "LIST", P + "List", list("1", "2"), 2, "alice");
        custom(id, "D1", "Q1", "Named", "QUERY", P + "Query",
                "<expression><field entityId=\"E1\">F2</field><edge>R1</edge></expression>", 2, "alice");
        // Adds the owner of the custom items as a user of this schema.
        IjcSchemaDaoFactory.getInstance().createIjcUserLoginDao(platform).addUser("alice", id);
    }

    /**
     * Every metadata row goes through a new metadata DAO over the shared platform.
     */
    void item(String schemaId, String parentId, String itemId, String genericType, String implType, String xml) {
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform)
                .addIJCSchemaItem(schemaId, parentId, itemId, genericType, implType, xml);
    }

    /** Tables are named as the database reports them: PostgreSQL folds unquoted names to lower case. */
    void entity(String schemaId, String id, String name, String table, String idField) {
        entity(schemaId, id, name, table, idField, P + "DBEntity", "");
    }

    void entity(String schemaId, String id, String name, String table, String idField, String type, String xml) {
        table = url.startsWith("jdbc:postgresql") ? table.toLowerCase() : table;
        // The extra xml is placed after the table element, inside dbentity; the primary key column
        // is always ID.
        item(schemaId, schemaId, id, "ENTITY", type, "<dbentity id=\"" + id + "\" name=\"" + name + "\" type=\""
                + type + "\" tableType=\"TABLE\"><pk columnName=\"ID\" idFieldId=\"" + idField + "\"/><table>"
                + table + "</table>" + xml + "</dbentity>");
    }

    void field(String schemaId, String entityId, String id, String name, String type, String column) {
        // A field maps to exactly one column, and its type goes into both the row and the XML.
        item(schemaId, entityId, id, "FIELD", type,
                "<dbfield id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" columns=\"" + column + "\"/>");
    }

    void custom(String schemaId, String parentId, String id, String name, String genericType, String implType,
            String data, int sharing, String owner) {
        // Creation and change time are the same instant.
        Date now = new Date();
        // owner fills three of the constructor's user arguments and now both of its time
        // arguments.
        IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform).addCustomItem(new IjcCustomItemsDto(
                schemaId, parentId, id, name, null, genericType, implType, 0, data, 0, sharing, owner, owner, owner, now, now));
    }

    /** A calculated field over field ids, each followed by the relationship reaching it (or null). */
    static String calc(String id, String... fieldsAndRelationships) {
        StringBuilder fields = new StringBuilder();
        StringBuilder args = new StringBuilder();
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last one. Example: calc("CF2", "F5", null, "F2", "R1") gives
        // <field>F5</field><field>F2</field>, then <arg/><arg relationshipId="R1"/>.
        for (int i = 0; i < fieldsAndRelationships.length; i += 2) {
            fields.append("<field>").append(fieldsAndRelationships[i]).append("</field>");
            String rel = fieldsAndRelationships[i + 1];
            args.append(rel == null ? "<arg/>" : "<arg relationshipId=\"" + rel + "\"/>");
        }
        // The field's name equals its id, and its script is always a * 2.
        return "<dbfield id=\"" + id + "\" name=\"" + id + "\" type=\"" + CALC + "\"><calculated><script>a * 2</script>"
                + fields + args + "</calculated></dbfield>";
    }

    static String list(String... values) {
        // The size attribute is the number of values, e.g. 2 for list("1", "2").
        StringBuilder sb = new StringBuilder("<list xAttr-list-size=\"" + values.length + "\">");
        for (String v : values) {
            sb.append("<value>").append(v).append("</value>");
        }
        return sb.append("</list>").toString();
    }

    static String script(String groovy) {
        // The Groovy text goes into CDATA unescaped, so it must not contain ]]>.
        return "<script mimeType=\"text/ijc-groovy\"><content><![CDATA[" + groovy + "]]></content></script>";
    }

    /** A form with one text field widget per entity and field id pair. */
    static String form(String... entityAndFieldIds) {
        StringBuilder sb = new StringBuilder("<scenesettings xmlns=\"http://informaticsmatters.com/xml/ijc/1.0\" version=\"2\">"
                + "<layout columnsCount=\"10\" formWidth=\"900\" rowHeight=\"25\" type=\"grid\"/><widgets>");
        // Widget i gets id w plus i and row y = i, with i stepping by 2: form("E1", "F2", "E2",
        // "F5") makes w0 at row 0 and w2 at row 2.
        for (int i = 0; i < entityAndFieldIds.length; i += 2) {
            sb.append("<widget version=\"1\"><designerHandle factoryId=\"textFieldWidgetFactory\" id=\"w").append(i)
                    .append("\"><boundFields><field entityId=\"").append(entityAndFieldIds[i]).append("\">")
                    .append(entityAndFieldIds[i + 1]).append("</field></boundFields><settings><widgetSettingsWithRenderer name=\"w")
                    .append(i).append("\"/></settings></designerHandle><position height=\"1\" width=\"3\" x=\"0\" y=\"")
                    .append(i).append("\"/></widget>");
        }
        return sb.append("</widgets></scenesettings>").toString();
    }

    /** Writes the schema's .ijs file with {@code ijcadmin createIJS} (the URL names the schema, if any) and returns it. */
    File createIjs(File dir, String schemaId, String schemaName) throws Exception {
        // With a database schema the source is url#schema; the .ijs file is written into dir.
        List<String> args = new ArrayList<>(List.of("createIJS", "-s", dbSchema == null ? url : url + "#" + dbSchema, "-sid", schemaId,
                "-out", dir.getPath(), "--apply"));
        if (user != null) {
            args.addAll(List.of("-u", user, "-p", password));
        }
        String out = ijcadmin(args.toArray(new String[0]));
        // The file is named after the schema's name, not its id. A missing file throws with the
        // tool's output as the message.
        File ijs = new File(dir, schemaName + ".ijs");
        if (!ijs.isFile()) {
            throw new IllegalStateException(out);
        }
        return ijs;
    }

    /** A validator run: its result, and one line per check that was not a success. */
    static final class Run {

        /**
         * The listeners are registered in the constructor, so a Run collects from the start of its
         * execute.
         */
        final SchemaValidator validator;
        /**
         * Stage names in start order; the step listener reads the last entry as the current stage.
         */
        final List<String> stages = new ArrayList<>();
        /**
         * Lines of the form stage / step: TYPE message.
         */
        final List<String> report = new ArrayList<>();
        /**
         * One entry per added schema, as name index/total, e.g. Demo 1/2.
         */
        final List<String> schemas = new ArrayList<>();
        /**
         * Null until execute returns.
         */
        ElementResult.Type result;

        Run(File ijs, boolean warnAboutUnusedItems, boolean allSchemas) {
            validator = new SchemaValidator(ijs, warnAboutUnusedItems, allSchemas);
            validator.onSchemaChange((schema, added, index, total) -> {
                if (added) {
                    schemas.add(schema.getName() + " " + index + "/" + total);
                }
            });
            validator.onStageChange((stage, started) -> {
                if (started) {
                    stages.add(stage.getName());
                }
            });
            // Check results are read when a step ends (started false), by which time the stage
            // listener has already added the stage's name.
            validator.onStepChange((step, started) -> {
                if (!started) {
                    StepResult r = step.getResult();
                    for (CheckResult c : r.getCheckResults()) {
                        if (c.getType() != ElementResult.Type.SUCCESS) {
                            report.add(stages.get(stages.size() - 1) + " / " + step.getName() + ": " + c.getType() + " " + c.getMessage());
                        }
                    }
                }
            });
        }

        /**
         * Returns this, so a test can build and run in one expression.
         */
        Run execute() {
            result = validator.execute();
            return this;
        }

        /** The report line naming the stage and step that contains the text, or null. */
        String find(String stageAndStep, String text) {
            for (String line : report) {
                // The colon after the prefix keeps a step name from matching a longer step name
                // that starts with it.
                if (line.startsWith(stageAndStep + ":") && line.contains(text)) {
                    return line;
                }
            }
            return null;
        }
    }
}
