package com.beldetia.dif.db.util;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;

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
     * length and scale where these are above 0.
     */
    public static List<DBDatabaseInfo.NativeType[]> findNativeTypesForColumns(DBFieldsContainer container,
            DBDatabaseInfo.ColumnSQLType[] columnTypes, int length, int scale) {
        DBDatabaseInfo dbInfo = container.getSchemaImpl().getDBInfo();
        List<DBDatabaseInfo.NativeType[]> result = new ArrayList<>();
        for (DBDatabaseInfo.ColumnSQLType columnType : columnTypes) {
            List<DBDatabaseInfo.NativeType> types = new ArrayList<>();
            for (GenericColumnType generic : GenericColumnType.values()) {
                for (DBDatabaseInfo.NativeType nt : dbInfo.availableNativeTypesForColumnType(generic.getId())) {
                    if (nt.getColumnType() == columnType) {
                        DBDatabaseInfo.NativeType sized = length > 0 ? nt.reSize(length) : nt;
                        types.add(scale > 0 ? sized.reScale(scale) : sized);
                    }
                }
            }
            result.add(types.toArray(new DBDatabaseInfo.NativeType[0]));
        }
        return result;
    }
}
