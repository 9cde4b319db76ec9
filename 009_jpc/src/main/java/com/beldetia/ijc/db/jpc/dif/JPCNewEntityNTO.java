/*
 * Holds the user-editable options for a new entity: the ID column name, the structure column name
 * and the Molecule type. Their defaults come from the resource bundle, and the database's maximum
 * table name length goes to the base class. JPCNewEntityNT.createOperations reads these values.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;

import org.openide.util.NbBundle;

public class JPCNewEntityNTO extends DBNewEntityAbstractNTO {

    private String structureColumnName;
    private String idColumnName;
    private String structureColumnType;

    public JPCNewEntityNTO(final DBEntitiesContainer container) {
        super(container, NbBundle.getMessage(JPCNewEntityNTO.class, "NAME_defaultJPCEntity"),
        getMaxTableNameLength(container));
        structureColumnName= NbBundle.getMessage(JPCNewEntityNTO.class, "NAME_defaultStructColName");
        idColumnName = NbBundle.getMessage(JPCNewEntityNTO.class, "NAME_defaultIdColName");
        structureColumnType = NbBundle.getMessage(JPCNewEntityNTO.class, "NAME_defaultMoleculeType");
    }

    /**
     * Static because it is evaluated in the super(...) call, before the instance exists.
     */
    private static int getMaxTableNameLength(final DBEntitiesContainer container) {
        return container.getSchemaImpl().getDBInfo().getMaxTableNameLength();
    }
    
    /**
     * @return the idColumnName
     */
    public String getIdColumnName() {
        return idColumnName;
    }

    /**
     * @param name the idColumnName to set
     */
    public void setIdColumnName(final String name) {
        this.idColumnName= name;
    }

    /**
     * @return the structureColumnName
     */
    public String getStructureColumnName() {
        return structureColumnName;
    }

    /**
     * @param name the structureColumnName to set
     */
    public void setStructureColumnName(final String name) {
        this.structureColumnName = name;
    }

    public String getStructureColumnType() {
        return structureColumnType;
    }
    
    /**
     * A null type is allowed; createOperations then uses 'sample' in the column definition.
     */
    public void setStructureColumnType(final String structureColumnType) {
        this.structureColumnType = structureColumnType;
    }
}
