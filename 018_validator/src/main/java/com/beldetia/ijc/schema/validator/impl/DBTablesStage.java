/*
 * Checks that a database holds the IJC metadata tables, and that each table has the columns and
 * JDBC types the code lists for it. The constructor registers an Init step and then one step per
 * table. Init fills the shared dbSchema and tableNames fields, and every table step reads them
 * through tableHasColumns. execute takes a Properties object and a DatabasePlatform from the input
 * list, runs the steps into a result list and builds the stage message from the last recorded step
 * result.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stage for validating the Schema in the database.
 */
public class DBTablesStage extends AbstractStage<List<?>> {

    /**
     * Taken from index 0 of the stage input in execute. Init reads "database.schema" from it and
     * execute reads "schema.id".
     */
    private Properties props;
    /**
     * Taken from index 1 of the stage input. Init and every table check query table and column
     * metadata through it.
     */
    private DatabasePlatform platform;
    /**
     * Set only by Init. It may stay null only on MySQL, and is then passed to getTableNames and
     * buildColumnInfosForTable as null.
     */
    private String dbSchema;
    /**
     * Upper-cased table names filled by Init. The table steps match their upper-case literal names
     * against this list with contains, so they depend on Init having run first.
     */
    private List<String> tableNames;

    /**
     * Creates the steps for this Stage.
     * @param name Name of the Stage.
     */
    public DBTablesStage(String name) {
        super(name);
        // Steps are registered once per instance, in the order they are added.
        initSteps();
    }

    private void initSteps() {
        // Must stay first, because every later step reads the dbSchema and tableNames it fills.
        addStep(new Init("Initialization", true));
        addStep(new IjcSchema("IJC_SCHEMA table", true));
        addStep(new IjcCustomItems("IJC_CUSTOM_ITEMS table", true));
        addStep(new IjcCustomItemsSharing("IJC_CUSTOM_ITEMS_SHARING table", true));
        addStep(new IjcItemUser("IJC_ITEM_USER table", true));
        addStep(new IjcUser("IJC_USER table", true));
        addStep(new IjcAuthorities("IJC_AUTHORITIES table", true));
        addStep(new IjcSchemaAuthorities("IJC_SCHEMA_AUTHORITIES table", true));
        addStep(new IjcSecurityInfo("IJC_SECURITY_INFO table", true));
        // This step and the next one report success when their table is absent, so these two
        // tables are optional.
        addStep(new IjcSecurityAuthorities("IJC_SECURITY_AUTHORITIES table", true));
        addStep(new IjcSecurityUsers("IJC_SECURITY_USERS table", true));
    }

    /**
     * Runs the steps for this Stage.
     * @return Results of the Stage.
     */
    @Override
    public StageResult execute() {
        // Expected layout: element 0 is a Properties, element 1 is a DatabasePlatform; the casts
        // fail on any other layout.
        List<?> params = getInput();
        props = (Properties) params.get(0);
        platform = (DatabasePlatform) params.get(1);
        // Read before the steps run so that the stage value carries the schema id together with
        // the platform.
        String schemaId = props.getProperty("schema.id");
        List<StepResult> results = new ArrayList<>();
        ElementResult.Type type = runSteps(results);
        // The last entry in results supplies the detail that getResultMessage combines with the
        // valid or invalid text.
        StepResult lastResult = results.get(results.size() - 1);
        String message = getResultMessage(type, lastResult, "IJC metadata tables are valid", "IJC metadata tables are not valid");
        return new SimpleStageResult(type, message, List.of(schemaId, platform), results);
    }

    private class Init extends AbstractStep {

        public Init(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            dbSchema = props.getProperty("database.schema");
            // A schema name is required on every platform except MySQL, where the lookup goes
            // ahead with a null schema.
            if (dbSchema == null && platform.getDBInfo().getDBType() != DBType.MYSQL) {
                return SimpleStepResult.failResult("DB schema must be specified", props);
            }
            String[] tables = platform.getTableNames(dbSchema);
            // An empty result means the checks have nothing to match against, so this fails and
            // names the schema, which may print as "null".
            if (tables.length == 0) {
                return SimpleStepResult.failResult("No DB tables found in '" + dbSchema + "' schema", props);
            }
            // Upper-casing with Locale.US makes a name such as "ijc_schema" match the literal
            // "IJC_SCHEMA" whatever the default locale is.
            tableNames = Arrays.stream(tables).map(t -> t.toUpperCase(Locale.US)).collect(Collectors.toList());
            return SimpleStepResult.successResult("Initialization was successful", null);
        }
    }

    /**
     * Each entry in columns is a list holding a column name followed by one or more accepted
     * java.sql.Types codes. The method returns on the first missing column or wrong type, and
     * succeeds only when every listed column matches. Columns in the table that are not listed are
     * ignored.
     */
    private static StepResult tableHasColumns(DatabasePlatform platform, String dbSchema, List<String> tableNames, String tableName, List<?> columns) {
        if (!tableNames.contains(tableName)) {
            return SimpleStepResult.failResult("Table '" + tableName + "' not found", tableNames);
        }
        List<DBColInfo> colInfos = platform.buildColumnInfosForTable(dbSchema, tableName);
        // The case-insensitive ordering lets a metadata name such as "item_id" match the expected
        // "ITEM_ID". If two names differ only in case, the later one overwrites the earlier.
        Map<String, Integer> columnTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DBColInfo colInfo : colInfos) {
            columnTypes.put(colInfo.getColumnName(), colInfo.getJdbcType());
        }
        for (Object col : columns) {
            List<?> column = (List<?>) col;
            String columnName = (String) column.get(0);
            Integer actualType = columnTypes.get(columnName);
            // A null lookup means no column of that name exists in any letter case. The failure
            // value is the full name-to-type map.
            if (actualType == null) {
                return SimpleStepResult.failResult("Table '" + tableName + "' does not have column '" + columnName + "'", columnTypes);
            }
            // Everything after the name is an accepted type code. For example, ("ITEM_VALUE", 12,
            // 2005, -1) gives [12, 2005, -1], so an actual type of 2005 passes.
            List<Integer> expectedTypes = (List<Integer>) column.subList(1, column.size());
            if (!expectedTypes.contains(actualType)) {
                // Each accepted code is turned into its JDBCType name, and the names are joined
                // with " or " for the message.
                String expected = String.join(" or ", expectedTypes.stream().map(t -> JDBCType.valueOf(t).getName()).collect(Collectors.toList()));
                return SimpleStepResult.failResult("Column '"+ tableName + "." + columnName + "' has JDBC type " + JDBCType.valueOf(actualType).getName() +
                        " instead of expected " + expected, columnTypes);
            }
        }
        return SimpleStepResult.successResult("All columns for table '" + tableName + "' were found", null);
    }

    private class IjcSchema extends AbstractStep {

        public IjcSchema(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_SCHEMA";
            // A column passes if its actual code equals any listed code. ITEM_INDEX, for instance,
            // accepts either 5 or 4.
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("ITEM_ID", 12),
                    List.of("ITEM_INDEX", 5, 4),
                    List.of("GENERIC_TYPE", 12),
                    List.of("IMPL_TYPE", 12),
                    List.of("DESCRIPTION", 12),
                    List.of("PARENT_ID", 12),
                    List.of("ITEM_VALUE", 12, 2005, -1)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcCustomItems extends AbstractStep {

        public IjcCustomItems(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_CUSTOM_ITEMS";
            // Same layout as IJC_SCHEMA. CREATED_ON and LAST_CHANGED_ON each accept only one code,
            // 93.
            List<?> columns = List.of(
                    List.of("ID", 12),
                    List.of("SCHEMA_ID", 12),
                    List.of("ITEM_ID", 12),
                    List.of("USERNAME", 12),
                    List.of("NAME", 12),
                    List.of("DESCRIPTION", 12),
                    List.of("ITEM_INDEX", 5, 4),
                    List.of("GENERIC_TYPE", 12),
                    List.of("TYPE", 12),
                    List.of("CREATED_BY", 12),
                    List.of("LAST_CHANGED_BY", 12),
                    List.of("CREATED_ON", 93),
                    List.of("LAST_CHANGED_ON", 93),
                    List.of("DATA", 12, 2005, -1),
                    List.of("SHARING", 5, 4)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcCustomItemsSharing extends AbstractStep {

        public IjcCustomItemsSharing(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_CUSTOM_ITEMS_SHARING";
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("CUSTOM_ITEM_ID", 12),
                    List.of("AUTHORITY", 12),
                    List.of("PRIV", 12)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcItemUser extends AbstractStep {

        public IjcItemUser(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_ITEM_USER";
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("ITEM_ID", 12),
                    List.of("USERNAME", 12),
                    List.of("TYPE", 12),
                    List.of("CREATION_TIME", 93),
                    List.of("INFO", 12, -1, 2005)
            );
            // The order of accepted codes makes no difference, because the check uses contains.
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcUser extends AbstractStep {

        public IjcUser(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_USER";
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("USERNAME", 12),
                    List.of("LOGIN_TIME", 93),
                    List.of("LOGIN_COUNT", 4, -5)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcAuthorities extends AbstractStep {

        public IjcAuthorities(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_AUTHORITIES";
            List<?> columns = List.of(
                    List.of("AUTHORITY", 12),
                    List.of("DESCRIPTION", 12),
                    List.of("RANK", 4, -5)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcSchemaAuthorities extends AbstractStep {

        public IjcSchemaAuthorities(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_SCHEMA_AUTHORITIES";
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("ITEM_ID", 12),
                    List.of("PROPERTY", 12),
                    List.of("AUTHORITY", 12)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcSecurityInfo extends AbstractStep {

        public IjcSecurityInfo(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_SECURITY_INFO";
            List<?> columns = List.of(
                    List.of("SCHEMA_ID", 12),
                    List.of("ITEM_ID", 12),
                    List.of("INFO_TYPE", 12),
                    List.of("EXTRA_1", 12),
                    List.of("EXTRA_2", 12),
                    List.of("EXTRA_3", 12),
                    List.of("EXTRA_4", 12),
                    List.of("INFO_VALUE", 12, -1, 2005)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcSecurityAuthorities extends AbstractStep {

        public IjcSecurityAuthorities(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_SECURITY_AUTHORITIES";
            // An early success here makes a missing table acceptable. Without it, tableHasColumns
            // would report the table as not found.
            if (!tableNames.contains(tableName)) {
                return SimpleStepResult.successResult("Table '" + tableName + "' not found - it is optional", tableNames);
            }
            List<?> columns = List.of(
                    List.of("USERNAME", 12),
                    List.of("AUTHORITY", 12)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }

    private class IjcSecurityUsers extends AbstractStep {

        public IjcSecurityUsers(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String tableName = "IJC_SECURITY_USERS";
            if (!tableNames.contains(tableName)) {
                return SimpleStepResult.successResult("Table '" + tableName + "' not found - it is optional", tableNames);
            }
            // ENABLED accepts four alternative codes, so more than one column type passes the
            // check.
            List<?> columns = List.of(
                    List.of("USERNAME", 12),
                    List.of("PASSWORD", 12),
                    List.of("ENABLED", 5, 4, 1, -7),
                    List.of("PASSWORD_EXPIRES", 91),
                    List.of("PASSWORD_DAYS", 5, 4)
            );
            return tableHasColumns(platform, dbSchema, tableNames, tableName, columns);
        }
    }
}
