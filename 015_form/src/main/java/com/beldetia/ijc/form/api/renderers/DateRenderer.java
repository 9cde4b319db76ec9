/*
 * Extends TextRenderer with a mutable date pattern. Equality and hash combine the superclass
 * result with that pattern, so two date renderers match only when both their inherited settings
 * and their patterns match.
 */
package com.beldetia.ijc.form.api.renderers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Text renderer for dates with a date format pattern; null means the default format.
 */
public final class DateRenderer extends TextRenderer {

    public static final String TYPE_ID = "dateRenderer";

    private static final long serialVersionUID = 1L;

    private String dateFormat;

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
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
        final DateRenderer other = (DateRenderer) obj;
        // The inherited settings are compared first and then the pattern; two null patterns count
        // as equal.
        return super.equals(obj)
                && Objects.equal(this.dateFormat, other.dateFormat);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in with the pattern, so objects that are equal also have
        // equal hashes.
        return Objects.hashCode(super.hashCode(), dateFormat);
    }

    @Override
    public String toString() {
        // The superclass text is nested under the key "[super]".
        return MoreObjects.toStringHelper(this)
                .add("[super]", super.toString())
                .add("dateFormat", dateFormat)
                .toString();
    }

}
