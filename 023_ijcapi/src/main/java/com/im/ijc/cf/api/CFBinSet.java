/*
 * Holds the bins of one bin set in insertion order. Bins are created and added only through
 * restoreBin, and callers read them through an unmodifiable live view or look one up by id.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named, ordered set of bins that expression sets classify values into.
 */
public final class CFBinSet {

    private final String displayName;
    private final String id;
    /**
     * Duplicate ids are not rejected; findBinById then returns the bin added first with that id.
     */
    private final List<CFBin> bins = new ArrayList<>();

    CFBinSet(String displayName, String id) {
        this.displayName = displayName;
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    /**
     * Adds a bin with a known id, as read back from storage, and returns it.
     */
    public CFBin restoreBin(String displayName, String id, CFFormatter formatter) {
        CFBin bin = new CFBin(displayName, id, formatter);
        bins.add(bin);
        return bin;
    }

    /**
     * The bins in the order they were added; the list cannot be modified.
     */
    public List<CFBin> getBins() {
        return Collections.unmodifiableList(bins);
    }

    /**
     * Returns null when no bin has the id.
     */
    public CFBin findBinById(String id) {
        for (CFBin bin : bins) {
            // Linear scan. A bin with a null id throws NullPointerException here, while a null
            // argument simply matches nothing and gives null.
            if (bin.getId().equals(id)) {
                return bin;
            }
        }
        return null;
    }

    public boolean contains(CFBin bin) {
        // CFBin does not override equals, so this is an identity check: a bin with the same id and
        // name from another set is not contained.
        return bins.contains(bin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayName", displayName)
                .add("id", id)
                .add("bins", bins)
                .toString();
    }
}
