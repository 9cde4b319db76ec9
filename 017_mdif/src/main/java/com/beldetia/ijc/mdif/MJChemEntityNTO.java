/*
 * Collects the options for creating a new JChem-based entity and builds that entity in createItem.
 * The options are plain properties that the caller fills in before createItem. Of these, only the
 * item name from the superclass, tableName and jchemTableType reach the new entity. createItem
 * creates the entity in the schema that owns the new type's container, copies the table type to
 * the entity's JChem capability and adds the entity to that container.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

public class MJChemEntityNTO extends MNewTypeOptions<DFEntity, DFSchema> 
    implements DFNewTypeWellKnownOptions.NewJChemBaseEntity {

    /**
     * Passed unchanged to MEntity.createJChemEntity; it is null if never set.
     */
    private SchemaQualifiedName tableName;            
    private int numberOfInts;
    private int numberOfOnes;
    private int numberOfEdges;
    private int jchemTableType;
    /**
     * Stored and returned as the same array, not a copy, so changes the caller makes to it show
     * through.
     */
    private int[] validJchemTableTypes;
    private boolean absoluteStereo;
    private boolean duplicateFiltering;
    private boolean tautomerDuplicateChecking;
    private boolean emptyStructuresAllowed;    
    private SchemaQualifiedName jChemPropertyTable;
    private String standardizerConfig;
            
    @Override
    public DFEntity createItem() {
        // Assumes the container's parent is an MSchema; any other DFSchema implementation fails
        // this cast.
        MSchema schema = (MSchema)getNewType().getContainer().getParent();
        // Each of the three identifier arguments is a fresh GUID, so repeated calls produce
        // entities with new identifiers.
        MEntity ent = MEntity.createJChemEntity(
                schema,
                Utils.createGuid(),
                getNewDFItemName(),
                tableName,
                Utils.createGuid(),
                Utils.createGuid());    
        
        // The cast assumes createJChemEntity registers an MJChemEntityCapability; only the table
        // type is copied over, so numberOfInts and the other options stay on this object.
        MJChemEntityCapability jchemCap = (MJChemEntityCapability)
                DIFUtilities.findCapability(ent, JChemEntityCapability.class);
        jchemCap.setJchemTableType(jchemTableType);        
        // Adding to the container comes last, after the capability is configured, so the container
        // receives a fully set-up entity.
        getNewType().getContainer().add(ent);
        
        return ent;
    }

    @Override
    public SchemaQualifiedName getTableName() {
        return tableName;
    }

    @Override
    public void setTableName(SchemaQualifiedName tableName) {
        this.tableName = tableName;
    }

    @Override
    public int getNumberOfInts() {
        return numberOfInts;
    }

    @Override
    public void setNumberOfInts(int numberOfInts) {
        this.numberOfInts = numberOfInts;
    }

    @Override
    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    @Override
    public void setNumberOfOnes(int numberOfOnes) {
        this.numberOfOnes = numberOfOnes;
    }

    @Override
    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    @Override
    public void setNumberOfEdges(int numberOfEdges) {
        this.numberOfEdges = numberOfEdges;
    }

    @Override
    public int getJchemTableType() {
        return jchemTableType;
    }

    @Override
    public void setJchemTableType(int jchemTableType) {
        this.jchemTableType = jchemTableType;
    }

    @Override
    public int[] getValidJchemTableTypes() {
        return validJchemTableTypes;
    }

    @Override
    public void setValidJchemTableTypes(int[] validJchemTableTypes) {
        this.validJchemTableTypes = validJchemTableTypes;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    @Override
    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    @Override
    public boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    @Override
    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    @Override
    public boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    @Override
    public void setEmptyStructuresAllowed(boolean emptyStructureAllowed) {
        this.emptyStructuresAllowed = emptyStructureAllowed;
    }

    @Override
    public SchemaQualifiedName getJChemPropertyTable() {
        return jChemPropertyTable;
    }

    @Override
    public void setJChemPropertyTable(SchemaQualifiedName jChemPropertyTable) {
        this.jChemPropertyTable = jChemPropertyTable;
    }

    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    
}
