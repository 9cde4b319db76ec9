package com.im.df.api.capabilities;

/**
 * A structure entity kept in a plain table indexed by the database cartridge.
 */
public interface JChemCartridgeStandardCapability extends JChemCartridgeCapability {
}
