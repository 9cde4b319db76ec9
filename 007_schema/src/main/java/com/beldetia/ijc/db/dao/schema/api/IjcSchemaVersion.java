/*
 * Lists the repository schema versions in ascending order, each with its version string and a
 * display name loaded from this class's resource bundle. Declaration order carries meaning: the
 * last constant is taken as the current software version, and getNext steps to the following
 * constant.
 */
package com.beldetia.ijc.db.dao.schema.api;

import org.openide.util.NbBundle;

/**
 * Provides a series of versions for the repository DB schema.
 */
public enum IjcSchemaVersion {
    UNKNOWN("?", "VER_UNKNOWN"), 
    INITIAL("2.0", "VER_INITIAL"), 
    VER_2_2("2.2.0", "VER_2_2"), 
    VER_5_4("5.4.0", "VER_5_4"), 
    VER_5_4_20101210("5.4.0_20101210", "VER_5_4_20101210"), 
    VER_5_7("5.7.0", "VER_5_7"), 
    VER_5_12("5.12.0", "VER_5_12"),
    VER_6_2("6.2.0", "VER_6_2"),
    VER_6_3("6.3.0", "VER_6_3"),
    VER_14_11_17("14.11.17", "VER_14_11_17"),
    VER_20_05_19("20.05.19","VER_20_05_19"),
    VER_FUTURE("FUTURE", "VER_FUTURE");

    private final String strVer;
    private final String displayName;

    private IjcSchemaVersion(final String strVer, final String displayNameKey) {
        this.strVer = strVer;
        displayName = NbBundle.getMessage(IjcSchemaVersion.class, displayNameKey);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersionAsString() {
        return strVer;
    }

    /**
     * Returns the last declared constant, currently VER_FUTURE, so adding a constant after it
     * changes the result.
     */
    public static IjcSchemaVersion getCurrentSoftwareVersion() {
        final IjcSchemaVersion[] all = IjcSchemaVersion.values();
        return all[all.length - 1];
    }

    public static IjcSchemaVersion parseVersion(final String strVer) {
        // Matches by exact string equality: "5.4.0" gives VER_5_4, while "5.4" or null gives
        // UNKNOWN.
        for (final IjcSchemaVersion ver : IjcSchemaVersion.values()) {
            if (ver.getVersionAsString().equals(strVer)) {
                return ver;
            }
        }
        return UNKNOWN;
    }

    public IjcSchemaVersion getNext() {
        final IjcSchemaVersion[] all = IjcSchemaVersion.values();
        // The last constant has no successor and returns itself, so VER_FUTURE.getNext() is
        // VER_FUTURE, while VER_6_3.getNext() is VER_14_11_17.
        if (this == all[all.length - 1]) {
            return this;
        }
        for (int i = 0; i < all.length - 1; i++) {
            if (all[i] == this) {
                return all[i + 1];
            }
        }
        throw new IllegalStateException();
    }

}
