/*
 * Holds the options for promoting an existing table to a JPC entity. It accepts only tables whose
 * table set info is a JPCTableSetInfo. Choosing a table resets the cached JPC table set and fills
 * it again from the schema's item cache. It also fills the structure column name and molecule type
 * from the first structure column. JPCExistingEntityNT later reads these values in
 * createOperations.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.beldetia.ijc.db.postgresql.PostgreDBColInfo;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

public class JPCExistingEntityNTO extends DBExistingEntityNTO {
    
    private JPCTableSetInfo jpcTableSetInfo;
    
    private String structureColumnName;
    
    private String structureColumnType;

    public JPCExistingEntityNTO(
            DBEntitiesContainer dBEntitiesContainer,
            String defaultEntityName, String eType) {
        super(dBEntitiesContainer, defaultEntityName, eType);
    }
    
    public boolean acceptsTable(DBTableInfo table) {
        // Looks the table up through the schema's table set info. setTableName uses the DB items
        // cache instead.
        final TableSetInfo tableSetInfo = getSchemaImpl().getTableSetInfo(table.getSchema(), table.getName());
        return tableSetInfo instanceof JPCTableSetInfo;
    }
    
    @Override
    public void setTableName(SchemaQualifiedName tableName) {
        super.setTableName(tableName);
        //reset fields
        jpcTableSetInfo = null;
        if(tableName == null) {
            return;
        }
        final TableSetInfo tsi = getSchemaImpl().
                getDBItemsCache().getTableSetInfo(tableName);
        if(tsi instanceof JPCTableSetInfo) {
            jpcTableSetInfo = (JPCTableSetInfo) tsi;
            final List<DBColInfo> structureColumns = jpcTableSetInfo.getStructureColumns();
            // The structure name and type are set only when a structure column exists. Otherwise
            // they keep their earlier values, including ones set through the setters.
            if(!structureColumns.isEmpty()) {
                // Only the first structure column is used. It is cast to PostgreDBColInfo to read
                // its molecule type.
                final PostgreDBColInfo structureColumn = (PostgreDBColInfo) structureColumns.get(0);
                structureColumnName = structureColumn.getColumnName();
                structureColumnType = structureColumn.getMoleculeType();
            }
        }
    }
    
    public JPCTableSetInfo getJPCTableSetInfo() {
        return jpcTableSetInfo;
    }
    
    public String getStructureColumnName() {
        return structureColumnName;
    }
    
    public void setStructureColumnName(String name) {
        structureColumnName = name;
    }

    public String getStructureColumnType() {
        return structureColumnType;
    }

    public void setStructureColumnType(String structureColumnType) {
        this.structureColumnType = structureColumnType;
    }
    
}
