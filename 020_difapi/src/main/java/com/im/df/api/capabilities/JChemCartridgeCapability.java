/*
 * Capability of a structure entity searched through a database cartridge index. It names the index
 * and the molecule type and lists the search operators the cartridge supports.
 */
package com.im.df.api.capabilities;

import com.im.df.api.dml.DFOperator;
import java.util.List;

/**
 * A structure entity searched through a database cartridge index.
 */
public interface JChemCartridgeCapability extends StructureEntityCapability {

    String getMoleculeType();

    boolean supportsNonHits();

    List<DFOperator> supportedOperators();

    String getCartridgeIndexName();
}
