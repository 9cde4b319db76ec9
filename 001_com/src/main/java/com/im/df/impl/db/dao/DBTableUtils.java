package com.im.df.impl.db.dao;

import com.google.common.base.Optional;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

/**
 * Utility methods for working with tablecolumns.
 * 
 */
public final class DBTableUtils {

    /**
     * @param field
     * @return table/column where the field is located or absent when not a db field
     */
    public static Optional<TableColumn> tableColumnForField( DFField field ) {
        // Only the field's first column is used, so the field must have at least one column. A
        // multi-column field is described by its first column alone.
        DBFieldCapability dbfc = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
        return dbfc == null
               ? Optional.<TableColumn>absent()
               : Optional.of(new TableColumn(new TableDefinition(dbfc.getTableInfo()), dbfc.getColumns().get(0).getColumnName(),
                                             dbfc.getColumns().get(0).getJdbcType()));
    }

    /**
     * @param entity
     * @return table where the entity is located or absent when not a db entity
     */
    public static Optional<TableDefinition> tableForEntity( DFEntity entity ) {
        // Only the entity's first table info is used.
        DBEntityCapability dbe = (DBEntityCapability) DIFUtilities.findCapability(entity, DBEntityCapability.class);
        return dbe == null
               ? Optional.<TableDefinition>absent()
               : Optional.of(new TableDefinition(dbe.getTableInfos()[0]));
    }

    /**
     * Tests the field object itself with instanceof rather than by capability lookup. Returns null
     * when the field does not implement DBFieldCapability.
     */
    public static DBValueHandler valueHandlerForField( DFField fld ) {
        if (fld instanceof DBFieldCapability) {
            final DBFieldCapability fldImpl = (DBFieldCapability) fld;
            return fldImpl.getValueHandler();
        } else {
            return null;
        } // end of if ..else
    }

    /**
     * Static utility; not instantiable.
     */
    private DBTableUtils() {
    }
}
