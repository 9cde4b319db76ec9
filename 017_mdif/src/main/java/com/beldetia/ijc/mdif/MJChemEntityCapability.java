/*
 * JChem capability for a model entity, built on MDBEntityCapability. Absolute stereo, duplicate
 * filtering, standardizer config, table type and structure field are held in fields with plain
 * getters and setters. The three count getters, the version numbers, tautomer checking,
 * empty-structure support and canDrop return fixed values.
 */
package com.beldetia.ijc.mdif;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.JChemSearch;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFField;

import java.util.List;

public class MJChemEntityCapability extends MDBEntityCapability
        implements JChemEntityCapability {

    private boolean absoluteStereo;
    private boolean duplicateFiltering;
    private String standardizerConfig;
    private int jchemTableType;
    private MEntity entity;
    private DFField structureField;

    public MJChemEntityCapability(MEntity entity) {
        super(entity);
        this.entity = entity;
    }

    @Override
    public int getNumberOfInts() {
        // Fixed at 4, as are getNumberOfOnes and getNumberOfEdges; counts set on MJChemEntityNTO
        // before creation do not reach these getters.
        return 4;
    }

    @Override
    public int getNumberOfOnes() {
        return 4;
    }

    @Override
    public int getNumberOfEdges() {
        return 4;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public void setAbsoluteStereo(boolean absoluteStereo, DFEnvironmentRW env) {
        this.absoluteStereo = absoluteStereo;
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    @Override
    public void setDuplicateFiltering(boolean duplicateFiltering, DFEnvironmentRW env) {
        this.duplicateFiltering = duplicateFiltering;
    }

    @Override
    public boolean isTautomerDuplicateChecking() {
        // Fixed answer: tautomer duplicate checking is reported off, whatever MJChemEntityNTO
        // held.
        return false;
    }

    @Override
    public boolean isEmptyStructuresAllowed() {
        // Fixed answer: empty structures are reported as allowed.
        return true;
    }

    @Override
    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public void setStandardizerConfig(String standardizerConfig, DFEnvironmentRW env) {
        this.standardizerConfig = standardizerConfig;
    }

    @Override
    public int getJchemTableType() {
        return jchemTableType;
    }

    @Override
    public void setJchemTableType(int jchemTableType) {
        // Takes no environment, unlike the other setters; MJChemEntityNTO.createItem calls it
        // right after the entity is built to copy the chosen table type.
        this.jchemTableType = jchemTableType;
    }

    @Override
    public String getCurrentVersionNumber() {
        // The current version is the string "1" and the supported version the int 1, so both
        // report the same version.
        return "1";
    }

    @Override
    public int getSupportedVersionNumber() {
        return 1;
    }

    @Override
    public SchemaQualifiedName getJChemPropertyTable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MolecularDescriptor> getMolecularDescriptors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JChemSearch.DissimilarityMetrics getDissimilarityMetrics() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTableName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo[] getTableInfos() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DFField getStructureField() {
        // Null until setStructureField is called; nothing in this class sets it otherwise.
        return structureField;
    }

    @Override
    public void setStructureField(DFField structureField) {
        this.structureField = structureField;
    }

    @Override
    public void setTableName(String tableName, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public boolean canDrop() {
        // The entity is always reported as droppable.
        return true;
    }

    @Override
    public DBTableInfo claimTableOwnership(String schema, String table) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
