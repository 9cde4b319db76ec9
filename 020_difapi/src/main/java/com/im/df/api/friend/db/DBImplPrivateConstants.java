/*
 * Splits field implementation types at the first '#' into a field kind and a data type capability,
 * and maps each known capability name to the capability interfaces a field of that type offers.
 * The table is filled once in the static initializer and only read afterwards.
 * getFieldTypeSpecificCapabilityClasses combines the split with the table and adds the chemical
 * terms capability for the chemical terms field kind. Callers always get copies of the arrays, so
 * the table cannot be changed from outside.
 */
package com.im.df.api.friend.db;

import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import java.util.HashMap;
import java.util.Map;

/**
 * Field implementation types of the database implementation: a field kind and a data type
 * capability joined by '#', e.g. {@code IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl}.
 */
public final class DBImplPrivateConstants {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";
    private static final String SEPARATOR = "#";
    /**
     * Keyed by the capability part of a type, or by a whole type that has no '#'. Its arrays are
     * never handed out directly.
     */
    private static final Map<String, Class[]> CAPABILITIES = new HashMap<String, Class[]>();

    static {
        CAPABILITIES.put(PREFIX + "DBIntegerImpl", new Class[]{DFFieldIntegerCapability.class});
        CAPABILITIES.put(PREFIX + "DBFloatField", new Class[]{DFFieldFloatCapability.class});
        CAPABILITIES.put(PREFIX + "DBBooleanImpl", new Class[]{DFFieldBooleanCapability.class});
        CAPABILITIES.put(PREFIX + "DBTextImpl", new Class[]{DFFieldTextCapability.class});
        CAPABILITIES.put(PREFIX + "DBTextArrayImpl", new Class[]{DFFieldTextArrayCapability.class});
        CAPABILITIES.put(PREFIX + "DBDateImpl", new Class[]{DFFieldDateCapability.class});
        CAPABILITIES.put(PREFIX + "DBBinaryImpl", new Class[]{DFFieldBinaryCapability.class});
        CAPABILITIES.put(PREFIX + "DBURLImpl", new Class[]{DFFieldURLCapability.class});
        // The only entry with two capabilities: a dynamic URL field offers both URL values and a
        // calculation.
        CAPABILITIES.put(PREFIX + "DBDynamicURLField", new Class[]{DFFieldURLCapability.class, DFFieldCalcCapability.class});
        CAPABILITIES.put(PREFIX + "DBJChemStructureImpl", new Class[]{DFFieldStructureCapability.class});
    }

    private DBImplPrivateConstants() {
    }

    /**
     * The field kind part of a field type (before '#'), or the whole type when it has no '#'.
     */
    public static String getFieldType(String type) {
        // Only the first '#' splits. A null type throws NullPointerException here, as it does in
        // getCapabilityType.
        int i = type.indexOf(SEPARATOR);
        return i < 0 ? type : type.substring(0, i);
    }

    /**
     * The data type capability part of a field type (after '#'), or null when it has no '#'.
     */
    public static String getCapabilityType(String type) {
        int i = type.indexOf(SEPARATOR);
        return i < 0 ? null : type.substring(i + 1);
    }

    /**
     * The capability classes of a field type, the data type capability first; null for an unknown
     * type.
     */
    public static Class[] getFieldTypeSpecificCapabilityClasses(String type) {
        String capabilityType = getCapabilityType(type);
        // A type without '#' is looked up whole, so PREFIX+"DBDynamicURLField" gives URL and calc.
        // With '#', as in PREFIX+"DBStandardField#"+PREFIX+"DBIntegerImpl", only the part after it
        // is the key, giving the integer capability.
        Class[] classes = CAPABILITIES.get(capabilityType != null ? capabilityType : type);
        // An unknown capability stays null even under the chemical terms kind. Example:
        // PREFIX+"DBChemicalTermsField#"+PREFIX+"DBFloatField" yields the float capability, then
        // the chemical terms capability.
        if (classes != null && PREFIX.concat("DBChemicalTermsField").equals(getFieldType(type))) {
            Class[] withCT = new Class[classes.length + 1];
            System.arraycopy(classes, 0, withCT, 0, classes.length);
            withCT[classes.length] = DFFieldChemicalTermsCapability.class;
            return withCT;
        }
        // Cloned so that a caller changing the returned array cannot alter the shared table entry.
        return classes == null ? null : classes.clone();
    }
}
