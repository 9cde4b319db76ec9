/*
 * Finds, for each requested column SQL type, the native types an entity's database offers for it.
 * It reads the database info through the container's schema and collects matching native types
 * across all generic column types. When nothing matches, it falls back to the generic type derived
 * from the JDBC type.
 */
package com.beldetia.dif.db.util;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the database framework.
 */
public final class DifDBUtils {

    private DifDBUtils() {
    }

    /**
     * Per column type, the native types of the entity's database that have it, sized to the
     * length and scale where these are above 0. A database without that column type gives the
     * native types of the generic type the column type's JDBC type belongs to (e.g. Oracle's
     * NUMBER for an integer column).
     */
    public static List<DBDatabaseInfo.NativeType[]> findNativeTypesForColumns(DBFieldsContainer container,
            DBDatabaseInfo.ColumnSQLType[] columnTypes, int length, int scale) {
        DBDatabaseInfo dbInfo = container.getSchemaImpl().getDBInfo();
        List<DBDatabaseInfo.NativeType[]> result = new ArrayList<>();
        // One array per requested type, in the same order as columnTypes; an empty input gives an
        // empty list.
        for (DBDatabaseInfo.ColumnSQLType columnType : columnTypes) {
            List<DBDatabaseInfo.NativeType> types = new ArrayList<>();
            for (GenericColumnType generic : GenericColumnType.values()) {
                for (DBDatabaseInfo.NativeType nt : dbInfo.availableNativeTypesForColumnType(generic.getId())) {
                    // The very same column type object is required (==), and every generic type is
                    // scanned because any of them may list it.
                    if (nt.getColumnType() == columnType) {
                        // Length is applied before scale, and a value of 0 or less leaves that
                        // size as the native type has it. Example: length 20 and scale 0 give
                        // nt.reSize(20) only.
                        DBDatabaseInfo.NativeType sized = length > 0 ? nt.reSize(length) : nt;
                        types.add(scale > 0 ? sized.reScale(scale) : sized);
                    }
                }
            }
            GenericColumnType generic = genericOf(columnType.getJdbcType());
            // Fallback only when nothing matched; a DATE or CLOB column type has no generic type
            // here, so it stays an empty array.
            if (types.isEmpty() && generic != null) {
                for (DBDatabaseInfo.NativeType nt : dbInfo.availableNativeTypesForColumnType(generic.getId())) {
                    DBDatabaseInfo.NativeType sized = length > 0 ? nt.reSize(length) : nt;
                    types.add(scale > 0 ? sized.reScale(scale) : sized);
                }
            }
            result.add(types.toArray(new DBDatabaseInfo.NativeType[0]));
        }
        return result;
    }

    /**
     * Maps a JDBC type to its generic column type, or null; LONGVARCHAR, CLOB, date and binary
     * types are left out.
     */
    private static GenericColumnType genericOf(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return GenericColumnType.INTEGER;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return GenericColumnType.FLOAT;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return GenericColumnType.TEXT;
            case Types.BOOLEAN:
            case Types.BIT:
                return GenericColumnType.BOOLEAN;
            default:
                return null;
        }
    }
}
