/*
 * Reads column metadata through JDBC inside a Spring connection callback and copies each row into
 * a plain holder. Only after the connection work is done is each holder turned into a column info,
 * using the database info's type and default handling. Results are grouped by table name, and
 * subclasses can override processColumn to change how a row becomes a column info.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads column infos from the JDBC metadata.
 */
public class DBColInfoReader {

    /** One row of {@link DatabaseMetaData#getColumns}. */
    protected static final class ColData {

        public String schemaName;
        public String tableName;
        public String columnName;
        public int dataType;
        public String typeName;
        public int columnSize;
        public int decimalDigits;
        public boolean nullable;
        public String defaultValue;
    }

    /**
     * Supplies the catalog helper used for the metadata call.
     */
    protected final AbstractDatabasePlatform dbImpl;
    protected final JdbcTemplate jt;
    protected final DBDatabaseInfo dbInfo;

    public DBColInfoReader(AbstractDatabasePlatform dbImpl, JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        this.dbImpl = dbImpl;
        this.jt = jt;
        this.dbInfo = dbInfo;
    }

    /**
     * Columns by table name, each list in column order.
     *
     * @param tableName table name pattern, null for all tables of the schema
     * @param columnName column name pattern, null for all columns
     */
    public Map<String, List<DBColInfo>> build(final String dbSchemaName, final String tableName, final String columnName) throws SQLException {
        // All metadata rows are read before the callback returns, and conversion happens
        // afterwards.
        final List<ColData> rows = jt.execute(new ConnectionCallback<List<ColData>>() {
            @Override
            public List<ColData> doInConnection(Connection con) throws SQLException {
                List<ColData> result = new ArrayList<>();
                DatabaseMetaData md = con.getMetaData();
                // Null table or column names become the % wildcard, which matches every table or
                // column; the schema goes through the platform's catalog and storedName helpers.
                try (ResultSet rs = md.getColumns(dbImpl.catalog(md, dbSchemaName), AbstractDatabasePlatform.storedName(md, dbSchemaName),
                        tableName == null ? "%" : AbstractDatabasePlatform.storedName(md, tableName),
                        columnName == null ? "%" : AbstractDatabasePlatform.storedName(md, columnName))) {
                    while (rs.next()) {
                        ColData d = new ColData();
                        d.schemaName = rs.getString("TABLE_SCHEM");
                        d.tableName = rs.getString("TABLE_NAME");
                        d.columnName = rs.getString("COLUMN_NAME");
                        d.dataType = rs.getInt("DATA_TYPE");
                        d.typeName = rs.getString("TYPE_NAME");
                        d.columnSize = rs.getInt("COLUMN_SIZE");
                        d.decimalDigits = rs.getInt("DECIMAL_DIGITS");
                        // Any value other than columnNoNulls, including columnNullableUnknown,
                        // counts as nullable.
                        d.nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                        d.defaultValue = rs.getString("COLUMN_DEF");
                        result.add(d);
                    }
                }
                return result;
            }
        });
        // A linked map keeps tables in the order the driver returned them, and columns keep that
        // order within each table.
        Map<String, List<DBColInfo>> result = new LinkedHashMap<>();
        for (ColData d : rows) {
            // Rows are keyed by table name only, so the schemaName read from the row is not used
            // here.
            result.computeIfAbsent(d.tableName, k -> new ArrayList<>()).add(processColumn(d));
        }
        return result;
    }

    /** The column info of one metadata row: its native type and its default as a plain value. */
    protected DBColInfo processColumn(ColData colData) {
        // Maps the JDBC type, type name, size and decimal digits to the database info's native
        // type.
        DBDatabaseInfo.NativeType nt = dbInfo.nativeType(colData.dataType, colData.typeName, colData.columnSize, colData.decimalDigits);
        // The default text from the metadata is prepared according to the column kind of that
        // native type.
        String def = dbInfo.prepareDefaultFromDatabaseMetadata(colData.defaultValue, nt.getColumnType());
        // Required is the inverse of nullable; the driver's type name is kept alongside, and the
        // last argument is always false here.
        return new DBColInfo(colData.columnName, nt, !colData.nullable, def, colData.typeName, false);
    }
}
