/*
 * Describes how integer values are shown: a TextRenderer that right-aligns by default and carries
 * a grouping flag. equals, hashCode and toString extend the base versions with that flag, so two
 * instances match only when the inherited state and groupingUsed both agree.
 */
package com.beldetia.ijc.form.api.renderers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public final class IntegerRenderer extends TextRenderer {

    public static final String TYPE_ID = "integerRenderer";

    private boolean groupingUsed;

    /**
     * Every constructed instance starts with grouping on and TextRenderer's RIGHT alignment.
     */
    public IntegerRenderer() {
        groupingUsed = true;
        setHorizontalAlignment(HorizontalAlignment.RIGHT);
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IntegerRenderer other = (IntegerRenderer) obj;
        // super.equals repeats the null and exact-class checks and compares the base fields before
        // groupingUsed is checked.
        return super.equals(obj)
                && Objects.equal(this.groupingUsed, other.groupingUsed);
    }
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), groupingUsed);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("[super]", super.toString())
                .add("groupingUsed", groupingUsed)
                .toString();
    }

}
