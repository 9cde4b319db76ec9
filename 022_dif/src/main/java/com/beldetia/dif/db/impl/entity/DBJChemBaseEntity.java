/*
 * Structure-table entity that keeps its parent's plain-table behaviour and answers the capability
 * with fixed values. It reports a molecules table type and allows no empty structures, no tautomer
 * duplicate checking and no absolute stereo. Duplicate filtering and the standardizer
 * configuration are the only settings it holds, in volatile fields of this object. The other
 * setters, and the fingerprint, version, descriptor and metric getters, throw
 * UnsupportedOperationException. The structure field is found among the entity's fields each time
 * rather than stored.
 */
package com.beldetia.dif.db.impl.entity;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.TableType;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * Entity over a structure table that the program writes through the toolkit's UpdateHandler: the
 * row id in {@code cd_id}, the structure in {@code cd_structure}, registered in the property table
 * of the table's database schema.
 */
public class DBJChemBaseEntity extends DBStandardEntity implements JChemBaseEntityCapability {

    /**
     * Stored as the implementation type of the entity's description.
     * DBStandardEntity.createInstance builds this class when a description carries exactly this
     * string.
     */
    public static final String ENTITY_TYPE = "jchem_base_entity_type";
    /**
     * Both new types use this as the key column name: a new structure table creates it, and an
     * existing one must have it as its key (compared ignoring case).
     */
    public static final String ID_COLUMN = "cd_id";
    public static final String STRUCTURE_COLUMN = "cd_structure";
    public static final String PROPERTY_TABLE = "JChemProperties";

    /**
     * Volatile, so a value set on one thread is seen by readers on others. It stays false until
     * setDuplicateFiltering is called.
     */
    private volatile boolean duplicateFiltering;
    /**
     * Null until setStandardizerConfig is called.
     */
    private volatile String standardizerConfig;

    /**
     * Package-private, so instances come from DBStandardEntity.createInstance.
     */
    DBJChemBaseEntity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(schema, dto, tableDesc, env);
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    @Override
    public DFField getStructureField() {
        // Looked up from the entity's fields on every call, so the result follows the current
        // field list.
        return DFFields.findStructureField(this);
    }

    @Override
    public void setStructureField(DFField structureField) {
        // Always throws: callers cannot point the structure field at another field.
        throw new UnsupportedOperationException("The structure field is the one over " + STRUCTURE_COLUMN);
    }

    @Override
    public SchemaQualifiedName getJChemPropertyTable() {
        // Uses the schema of the entity's first table. For a table in schema S the result names
        // S.JChemProperties.
        return new SchemaQualifiedName(getTableInfos()[0].getSchema(), PROPERTY_TABLE);
    }

    @Override
    public int getJchemTableType() {
        // Reports the legacy integer code of the molecules type. The setter below refuses any
        // change.
        return TableType.MOLECULES.getLegacyCode();
    }

    @Override
    public void setJchemTableType(int jchemTableType) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isEmptyStructuresAllowed() {
        return false;
    }

    @Override
    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    @Override
    public void setDuplicateFiltering(boolean duplicateFiltering, DFEnvironmentRW env) {
        // The env argument is not used; the flag changes only in this object.
        this.duplicateFiltering = duplicateFiltering;
    }

    @Override
    public boolean isTautomerDuplicateChecking() {
        return false;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return false;
    }

    @Override
    public void setAbsoluteStereo(boolean absoluteStereo, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public void setStandardizerConfig(String standardizerConfig, DFEnvironmentRW env) {
        // Like the flag above, the value is held only in this object; null is accepted.
        this.standardizerConfig = standardizerConfig;
    }

    @Override
    public int getNumberOfInts() {
        // This getter, and all the remaining getters, always throw, so callers of the capability
        // must expect UnsupportedOperationException from them.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getNumberOfOnes() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getNumberOfEdges() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getCurrentVersionNumber() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getSupportedVersionNumber() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<MolecularDescriptor> getMolecularDescriptors() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public JChemSearch.DissimilarityMetrics getDissimilarityMetrics() {
        throw new UnsupportedOperationException("Not supported");
    }
}
