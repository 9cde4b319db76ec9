/*
 * Holds the settings for promoting an existing table into a JCC entity. These are the molecule
 * type (starting at JCCEntity's default), the structure column name, and a JCCTableSetInfo rebuilt
 * each time the table name is set. setTableName must run before getJCCTableSetInfo is read, or
 * that value is null.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.beldetia.ijc.db.jcc.tsi.JCCTableSetInfo;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

public class JCCExistingEntityNTO extends DBExistingEntityNTO {
    private String moleculeType = JCCEntity.DEFAULT_MOLECULE_TYPE;
    private String structureColumnName;
    private JCCTableSetInfo jccTableSetInfo;

    public JCCExistingEntityNTO(DBEntitiesContainer dBEntitiesContainer, String defaultEntityName, String eType) {
        super(dBEntitiesContainer, defaultEntityName, eType);
    }

    /**
     * Accepts a table only when its table set is either a JCC table set or a standard one.
     */
    public boolean acceptsTable(DBTableInfo table) {
        TableSetInfo tableSetInfo = getSchemaImpl().getTableSetInfo(table.getSchema(), table.getName());
        return tableSetInfo instanceof JCCTableSetInfo || tableSetInfo instanceof StandardTableSetInfo;
    }

    @Override
    public void setTableName(SchemaQualifiedName tableName) {
        super.setTableName(tableName);

        // Cleared first, so a null table name leaves no table set from an earlier selection.
        jccTableSetInfo = null;

        if(tableName != null) {
            TableSetInfo tsi = getSchemaImpl().getDBItemsCache().getTableSetInfo(tableName);

            // A cached JCC table set is reused; any other kind has its table infos wrapped in a
            // new JCCTableSetInfo.
            if(tsi instanceof JCCTableSetInfo) {
                jccTableSetInfo = (JCCTableSetInfo) tsi;
            } else {
                this.jccTableSetInfo = new JCCTableSetInfo(tsi.getTableInfos());
            }

            List<DBColInfo> structureColumns = jccTableSetInfo.getStructureColumns();

            // The first structure column found becomes the default; when none is found, the
            // current structureColumnName stays as it was.
            if(!structureColumns.isEmpty()) {
                DBColInfo structureColumn = structureColumns.get(0);
                structureColumnName = structureColumn.getColumnName();
            }
        }
    }

    public JCCTableSetInfo getJCCTableSetInfo() {
        return jccTableSetInfo;
    }

    public String getStructureColumnName() {
        return structureColumnName;
    }

    /**
     * Lets the user override the column picked by setTableName.
     */
    public void setStructureColumnName(String name) {
        structureColumnName = name;
    }

    public String getMoleculeType() {
        return moleculeType;
    }

    public void setMoleculeType(String moleculeTypes) {
        this.moleculeType = moleculeTypes;
    }
}
