/*
 * Capability shared by every structure-backed entity: its table kind as an integer code, and
 * whether rows with empty structures may be stored.
 */
package com.im.df.api.capabilities;

/**
 * The entity's rows are chemical structures.
 */
public interface StructureEntityCapability extends DBEntityCapability {

    /**
     * The kind of structure table (molecules, reactions...), as its legacy code.
     */
    int getJchemTableType();

    boolean isEmptyStructuresAllowed();
}
