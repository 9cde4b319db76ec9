package com.im.df.api.capabilities;

/**
 * A structure entity kept in a structure table managed by the program itself.
 */
public interface JChemBaseEntityCapability extends JChemEntityCapability {
}
