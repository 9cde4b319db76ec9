/*
 * Stands in for an Oracle database behind a mocked DatabasePlatform. An anonymous JdbcTemplate
 * records every statement and its arguments, and CREATE TABLE statements and table() calls fill a
 * map of column lists. The platform's table look-ups and sqlAddColumn read and extend that map.
 * queryForList answers with whatever names holds at the time, so tests set names before the call
 * they check. The environment is built over the schema's lock, and plug-in types are picked with
 * newType.
 */
package com.beldetia.ijc.db.jcc;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.oracle.OracleDbInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mockito.Mockito;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * An Oracle database with the cartridge running, as far as the plug-ins see it: its tables are
 * kept here, and the SQL sent to it is recorded (with its arguments) instead of run. Names are
 * unqualified: the connection's own schema.
 */
public final class JCCOracle {

    /**
     * Parallel lists: the statement at an index was recorded with the arguments at the same index.
     */
    public final List<String> sql = new ArrayList<>();
    public final List<List<Object>> args = new ArrayList<>();
    /** What the next dictionary look-ups (queryForList) answer. */
    public List<String> names = Collections.emptyList();
    public final DBDatabaseInfo info = new OracleDbInfo("\"", true, true);
    public final DatabasePlatform platform = Mockito.mock(DatabasePlatform.class);
    public final DBSchemaImpl schema = new DBSchemaImpl("jcc_schema", "JCC", platform);
    public final DFEnvironmentRW env;
    /**
     * Keyed by upper-case table name; each list is in column order with the primary key first.
     */
    private final Map<String, List<DBColInfo>> tables = new LinkedHashMap<>();

    public JCCOracle() throws Exception {
        JdbcTemplate jt = new JdbcTemplate() {
            @Override
            public void execute(String s) {
                record(s);
            }

            @Override
            public int update(String s) {
                record(s);
                return 0;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> queryForList(String s, Class<T> type, Object... a) {
                record(s, a);
                // The same names list is returned whatever element type was asked for.
                return (List<T>) names;
            }

            @Override
            public <T> T query(String s, ResultSetExtractor<T> rse, Object... a) {
                record(s, a);
                return null;
            }
        };
        Mockito.when(platform.getJdbcTemplate()).thenReturn(jt);
        Mockito.when(platform.getDBInfo()).thenReturn(info);
        // Table info is answered from the map by the name in the second argument; an unknown table
        // yields null.
        Mockito.when(platform.buildTableInfo(Mockito.any(), Mockito.anyString(), Mockito.any(), Mockito.any()))
                .thenAnswer(i -> table(i.getArgument(1)));
        Mockito.when(platform.buildTableInfosEager(Mockito.any(), Mockito.any())).thenAnswer(i -> {
            Map<String, DBTableInfo> all = new LinkedHashMap<>();
            for (String t : tables.keySet()) {
                all.put(t, table(t));
            }
            return all;
        });
        Mockito.when(platform.sqlAddColumn(Mockito.anyString(), Mockito.anyString(), Mockito.anyString(), Mockito.anyString(),
                Mockito.anyString(), Mockito.any(), Mockito.anyBoolean())).thenAnswer(i -> {
                    String nativeType = i.getArgument(3);
                    // The table must already be in the map; the column's type comes from the
                    // fourth argument while the returned ALTER text uses the fifth.
                    tables.get(((String) i.getArgument(0)).toUpperCase(Locale.US)).add(column(i.getArgument(1), nativeType));
                    return "ALTER TABLE " + i.getArgument(0) + " ADD " + i.getArgument(1) + " " + i.getArgument(4);
                });
        env = EnvUtils.createDefaultEnvironmentRW(schema.getLockable().obtainLock("test"), "test", false);
    }

    /** Records the statement; CREATE TABLE also makes the table (its columns: "NAME TYPE ..."). */
    private void record(String s, Object... a) {
        sql.add(s);
        args.add(Arrays.asList(a));
        if (s.startsWith("CREATE TABLE ")) {
            // "CREATE TABLE " is 13 characters long, so the name ends at the next space; columns
            // are read between the first '(' and the last ')'.
            String name = s.substring(13, s.indexOf(' ', 13));
            List<DBColInfo> cols = new ArrayList<>();
            for (String def : s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(", ")) {
                // Each definition gives name and type as its first two words: "ID INTEGER NOT NULL
                // PRIMARY KEY" yields ID and INTEGER.
                String[] parts = def.split(" ");
                cols.add(column(parts[0], parts[1]));
            }
            tables.put(name.toUpperCase(Locale.US), cols);
        }
    }

    /** Makes a table of the first column as primary key and the other columns. */
    public void table(String name, String... columnsAndTypes) {
        List<DBColInfo> cols = new ArrayList<>();
        for (int i = 0; i < columnsAndTypes.length; i += 2) {
            cols.add(column(columnsAndTypes[i], columnsAndTypes[i + 1]));
        }
        // The name is stored as given while look-ups upper-case it, so it must be passed in upper
        // case.
        tables.put(name, cols);
    }

    private DBTableInfo table(String name) {
        List<DBColInfo> cols = tables.get(name.toUpperCase(Locale.US));
        return cols == null ? null : DBTableInfoImpl.forTable(null, null, name.toUpperCase(Locale.US), DBTableInfo.Type.TABLE, null,
                cols, null, null, Collections.singletonList(cols.get(0).getColumnName()), null);
    }

    private DBColInfo column(String name, String nativeType) {
        // CLOB is looked up by JDBC type code; other types lose any size first, so NUMBER(10) is
        // looked up as NUMBER.
        DBDatabaseInfo.NativeType t = "CLOB".equals(nativeType) ? info.nativeType(Types.CLOB, "CLOB", 0, 0)
                : info.nativeType(nativeType.replaceAll("\\(.*", ""));
        return new DBColInfo(name.toUpperCase(Locale.US), t, false, null, null, false);
    }

    /** The last statement recorded that starts so. */
    public String last(String start) {
        // Scans backwards so the newest match wins; if nothing matches, the test fails with all
        // recorded statements in the message.
        for (int i = sql.size() - 1; i >= 0; i--) {
            if (sql.get(i).startsWith(start)) {
                return sql.get(i);
            }
        }
        throw new AssertionError("No " + start + " in " + sql);
    }

    public static <T extends DFItem> DFNewType<T> newType(List<DFNewType<T>> types, Class<?> c) {
        for (DFNewType<T> t : types) {
            // Returns the first type that is an instance of c.
            if (c.isInstance(t)) {
                return t;
            }
        }
        throw new AssertionError("No new type " + c.getSimpleName() + " in " + types);
    }
}
