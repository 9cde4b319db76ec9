/*
 * Holds the options for a new cartridge entity: structure column name, id column name and molecule
 * type. Each starts from a bundle message, and the table name and value-generator options come
 * from the parent class. The table-name length limit is read from the schema's database info at
 * construction. When the table name changes, the value generator's base name is set to follow it.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.util.SchemaQualifiedName;

import org.openide.util.NbBundle;

/**
 * New JChem Cartridge Entity Options
 */
public class JCCNewEntityNTO extends DBNewEntityAbstractNTO {

    private String structureColumnName;
    private String idColumnName;
    private String moleculeType;
    
    
    public JCCNewEntityNTO(DBEntitiesContainer dBEntitiesContainer) {
        // Reads the limit through the container's schema, so the container must already have a
        // schema implementation.
        super(dBEntitiesContainer, NbBundle.getMessage(JCCNewEntityNTO.class, "NAME_defaultJCCEntity"), getMaxTableNameLength(dBEntitiesContainer));         //NOI18N
        structureColumnName = NbBundle.getMessage(JCCNewEntityNTO.class, "NAME_defaultStructColName");  //NOI18N
        idColumnName = NbBundle.getMessage(JCCNewEntityNTO.class, "NAME_defaultIdColName");             //NOI18N
        moleculeType = NbBundle.getMessage(JCCNewEntityNTO.class, "NAME_defaultMoleculeType"); //NOI18N
    }
    
    private static int getMaxTableNameLength(DBEntitiesContainer dBEntitiesContainer) {
        return dBEntitiesContainer.getSchemaImpl().getDBInfo().getMaxTableNameLength();
    }
    
    public String getIdColumnName() {
        return idColumnName;
    }


    public void setIdColumnName(String name) {
        this.idColumnName = name;
    }


    public String getStructureColumnName() {
        return structureColumnName;
    }


    public void setStructureColumnName(String name) {
        this.structureColumnName = name;
    }
    
    public String getMoleculeType() {
        return moleculeType;
    }

    /**
     * Stores the molecule type even though the parameter is named structureColumnType.
     */
    public void setMoleculeType(String structureColumnType) {
        this.moleculeType = structureColumnType;
    }
    
    
    @Override
    protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {
         // A null table name, or one that is blank after trimming, is ignored, so the generator
         // keeps its previous base name.
         if (newName == null || newName.getTable().trim().isEmpty()) {
            return;
        }
        
        DFValueGenerator.Options valueGeneratorOptions = getValueGeneratorOptions();
        // The generator options may be null; then no base name is set.
        if (valueGeneratorOptions != null) {
            valueGeneratorOptions.setBaseName(newName);
        }
    }
}
