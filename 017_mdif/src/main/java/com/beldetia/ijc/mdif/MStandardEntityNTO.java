/*
 * Options object that creates a standard database entity: createItem takes the schema that owns
 * the target container, builds the entity with fresh GUIDs, the configured item name and the table
 * name set beforehand, and adds it to that container.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class MStandardEntityNTO extends MNewTypeOptions<DFEntity, DFSchema> implements DFNewTypeWellKnownOptions.NewStandardDBEntity {
    /**
     * Passed to createStandardEntity as is; null if setTableName was never called.
     */
    private SchemaQualifiedName tableName;

    @Override
    public DFEntity createItem() {
        // The new type's container sits under the schema, and that schema must be an MSchema for
        // the cast to hold.
        MSchema schema = (MSchema) getNewType().getContainer().getParent();
        MEntity ent = MEntity.createStandardEntity(schema, Utils.createGuid(), getNewDFItemName(), tableName, Utils.createGuid());
        getNewType().getContainer().add(ent);
        return ent;
    }

    //<editor-fold defaultstate="collapsed" desc="--- getter/setters ---">
    public SchemaQualifiedName getTableName() {
        return tableName;
    }

    public void setTableName(SchemaQualifiedName tableName) {
        this.tableName = tableName;
    }
    //</editor-fold>
}
