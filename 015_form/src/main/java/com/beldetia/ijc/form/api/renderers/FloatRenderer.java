/*
 * Describes how floating-point values are shown: a TextRenderer that right-aligns by default,
 * carries a grouping flag, and owns a nested DecimalFormatInfo holding exponent,
 * significant-figure and fraction-digit settings. Both classes are mutable holders whose setters
 * store values unchecked. The renderer's equals, hashCode and toString fold in the base state, the
 * flag and the nested object's field-by-field versions, so two renderers match only when all of
 * these agree.
 */
package com.beldetia.ijc.form.api.renderers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public final class FloatRenderer extends TextRenderer {

    public static final String TYPE_ID = "floatRenderer";

    private boolean groupingUsed;
    private DecimalFormatInfo decimalFormatInfo;

    /**
     * Every new instance starts with grouping on, a fresh DecimalFormatInfo with its own defaults,
     * and RIGHT alignment. Here HorizontalAlignment is the one inherited from TextRenderer.
     */
    public FloatRenderer() {
        groupingUsed = true;
        decimalFormatInfo = new DecimalFormatInfo();
        setHorizontalAlignment(HorizontalAlignment.RIGHT);
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    /**
     * Returns the held instance itself, so changes made through it alter this renderer's equals
     * and hashCode results. Changing it while the renderer sits in a hash-based set or map key
     * leaves that entry under a stale hash.
     */
    public DecimalFormatInfo getDecimalFormatInfo() {
        return decimalFormatInfo;
    }

    /**
     * A null is accepted and stored. Objects.equal and Objects.hashCode treat null as a value, so
     * equals, hashCode and toString still work on such a renderer.
     */
    public void setDecimalFormatInfo(DecimalFormatInfo decimalFormatInfo) {
        this.decimalFormatInfo = decimalFormatInfo;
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
        final FloatRenderer other = (FloatRenderer) obj;
        // super.equals repeats the null and exact-class checks and compares expressionSetId, field
        // and whatever TextRenderer adds, before the two local fields are compared.
        return super.equals(obj)
                && Objects.equal(this.groupingUsed, other.groupingUsed)
                && Objects.equal(this.decimalFormatInfo, other.decimalFormatInfo);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the local fields so that instances equal under equals always
        // hash alike.
        return Objects.hashCode(super.hashCode(), groupingUsed, decimalFormatInfo);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("[super]", super.toString())
                .add("groupingUsed", groupingUsed)
                .add("decimalFormatInfo", decimalFormatInfo)
                .toString();
    }

    /**
     * Implements Serializable because it is a field of FloatRenderer, whose base Renderer is
     * Serializable. A non-serializable field here would make serializing the renderer fail with
     * NotSerializableException.
     */
    public static final class DecimalFormatInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean useExponentialNotation;
        private boolean useStandardSignificantFigures;
        private int significantFigures;
        private int fractionDigits;
        private int minimumFractionDigits;

        /**
         * Defaults are: no exponential notation, no standard significant figures,
         * significantFigures 4, fractionDigits 2 and minimumFractionDigits 2.
         */
        public DecimalFormatInfo() {
            useExponentialNotation = false;
            useStandardSignificantFigures = false;
            significantFigures = 4;
            fractionDigits = 2;
            minimumFractionDigits = 2;
        }

        public boolean isUseExponentialNotation() {
            return useExponentialNotation;
        }

        public void setUseExponentialNotation(boolean useExponentialNotation) {
            this.useExponentialNotation = useExponentialNotation;
        }

        public boolean isUseStandardSignificantFigures() {
            return useStandardSignificantFigures;
        }

        public void setUseStandardSignificantFigures(boolean useStandardSignificantFigures) {
            this.useStandardSignificantFigures = useStandardSignificantFigures;
        }

        public int getSignificantFigures() {
            return significantFigures;
        }

        /**
         * None of the int setters checks its range, so negative values, or a minimumFractionDigits
         * above fractionDigits, are kept as given.
         */
        public void setSignificantFigures(int significantFigures) {
            this.significantFigures = significantFigures;
        }

        public int getFractionDigits() {
            return fractionDigits;
        }

        public void setFractionDigits(int fractionDigits) {
            this.fractionDigits = fractionDigits;
        }

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DecimalFormatInfo other = (DecimalFormatInfo) obj;
            // Compares all five fields; there are no derived or ignored fields, so toString shows
            // exactly what decides equality.
            return Objects.equal(this.useExponentialNotation, other.useExponentialNotation)
                    && Objects.equal(this.useStandardSignificantFigures, other.useStandardSignificantFigures)
                    && Objects.equal(this.significantFigures, other.significantFigures)
                    && Objects.equal(this.fractionDigits, other.fractionDigits)
                    && Objects.equal(this.minimumFractionDigits, other.minimumFractionDigits);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    useExponentialNotation,
                    useStandardSignificantFigures,
                    significantFigures,
                    fractionDigits,
                    minimumFractionDigits);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("useExponentialNotation", useExponentialNotation)
                    .add("useStandardSignificantFigures", useStandardSignificantFigures)
                    .add("significantFigures", significantFigures)
                    .add("fractionDigits", fractionDigits)
                    .add("minimumFractionDigits", minimumFractionDigits)
                    .toString();
        }

    }

}
