/*
 * Immutable value that names one bin by display name and id and holds its formatter. Only classes
 * of this package can create one, as CFBinSet.restoreBin does.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

/**
 * One class of values in a bin set, with the formatter used for the values that fall into it.
 */
public final class CFBin {

    private final String displayName;
    private final String id;
    private final CFFormatter formatter;

    /**
     * No argument is checked, but CFBinSet.findBinById calls getId().equals, so a bin with a null
     * id makes that lookup throw.
     */
    CFBin(String displayName, String id, CFFormatter formatter) {
        this.displayName = displayName;
        this.id = id;
        this.formatter = formatter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public CFFormatter getFormatter() {
        return formatter;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayName", displayName)
                .add("id", id)
                .add("formatter", formatter)
                .toString();
    }
}
