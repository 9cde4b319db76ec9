package com.im.df.api.capabilities;

/**
 * A structure table managed by the program and indexed by the database cartridge.
 */
public interface JChemCartridgeJChemBaseCapability extends JChemEntityCapability {
}
