/*
 * Capability of a structure entity whose rows live in a structure table, exposing the table's
 * search and storage settings along with its property table, descriptors and the field holding the
 * structures. Setters that change stored table options take a writable environment;
 * setJchemTableType and setStructureField take none.
 */
package com.im.df.api.capabilities;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.JChemSearch;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import java.util.List;

/**
 * The entity's rows are chemical structures in a structure table.
 */
public interface JChemEntityCapability extends StructureEntityCapability {

    /**
     * These three size settings of the table are read only, since no setters are declared for
     * them.
     */
    int getNumberOfInts();

    int getNumberOfOnes();

    int getNumberOfEdges();

    boolean isAbsoluteStereo();

    void setAbsoluteStereo(boolean absoluteStereo, DFEnvironmentRW env);

    boolean isDuplicateFiltering();

    void setDuplicateFiltering(boolean duplicateFiltering, DFEnvironmentRW env);

    boolean isTautomerDuplicateChecking();

    void setEmptyStructuresAllowed(boolean emptyStructuresAllowed, DFEnvironmentRW env);

    String getStandardizerConfig();

    void setStandardizerConfig(String standardizerConfig, DFEnvironmentRW env);

    void setJchemTableType(int jchemTableType);

    String getCurrentVersionNumber();

    int getSupportedVersionNumber();

    SchemaQualifiedName getJChemPropertyTable();

    List<MolecularDescriptor> getMolecularDescriptors();

    JChemSearch.DissimilarityMetrics getDissimilarityMetrics();

    DFField getStructureField();

    void setStructureField(DFField structureField);
}
