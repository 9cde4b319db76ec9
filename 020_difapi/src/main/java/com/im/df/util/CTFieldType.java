/*
 * Lists the four value kinds of a chemical terms field; each constant fixes its generic column
 * type, value class, implementation type name and default column type, length and scale. The
 * implementation name has DBChemicalTermsField before '#' and the basic data type after it, and
 * that part after '#' is the form DBSchemaUtilities.createBasicFieldType expects.
 */
package com.im.df.util;

import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.GenericColumnType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The value kinds a chemical terms field may have, with their implementation type, value class
 * and default column.
 */
public enum CTFieldType {

    INTEGER(GenericColumnType.INTEGER, Integer.class, "DBIntegerImpl", ColumnSQLType.INTEGER, 0, 0),
    FLOAT(GenericColumnType.FLOAT, Double.class, "DBFloatField", ColumnSQLType.DOUBLE, 0, 0),
    TEXT(GenericColumnType.TEXT, String.class, "DBTextImpl", ColumnSQLType.VARCHAR, 100, 0),
    /**
     * Only TEXT has a nonzero default length, 100; FLOAT uses DOUBLE columns and Double values.
     */
    BOOLEAN(GenericColumnType.BOOLEAN, Boolean.class, "DBBooleanImpl", ColumnSQLType.BOOLEAN, 0, 0);

    /**
     * The generic types of all values, in declaration order.
     */
    public static final List<GenericColumnType> SUPPORTED_TYPES;

    static {
        // The static block runs after all constants exist, so values() is complete here and the
        // list is [INTEGER, FLOAT, TEXT, BOOLEAN] by generic type.
        List<GenericColumnType> types = new ArrayList<GenericColumnType>();
        for (CTFieldType t : values()) {
            types.add(t.genericType);
        }
        SUPPORTED_TYPES = Collections.unmodifiableList(types);
    }

    /**
     * The constructor may read this static field only because it is a compile-time constant; a
     * non-constant static field cannot be referenced from an enum constructor.
     */
    private static final String PREFIX = "IJC_Default_Implementation_v1_";

    private final GenericColumnType genericType;
    private final Class<?> classForType;
    private final String typeImplConstant;
    private final ColumnSQLType columnType;
    private final int length;
    private final int scale;

    CTFieldType(GenericColumnType genericType, Class<?> classForType, String capabilityImpl, ColumnSQLType columnType, int length, int scale) {
        this.genericType = genericType;
        this.classForType = classForType;
        // Example: BOOLEAN joins PREFIX, DBChemicalTermsField, '#', PREFIX and DBBooleanImpl.
        this.typeImplConstant = PREFIX + "DBChemicalTermsField#" + PREFIX + capabilityImpl;
        this.columnType = columnType;
        this.length = length;
        this.scale = scale;
    }

    /**
     * The type of the given generic type, or null when chemical terms fields cannot hold it.
     */
    public static CTFieldType findByGenericType(GenericColumnType genericType) {
        for (CTFieldType t : values()) {
            // Generic types outside the four, and null, give null.
            if (t.genericType == genericType) {
                return t;
            }
        }
        return null;
    }

    public GenericColumnType getGenericType() {
        return genericType;
    }

    public Class<?> getClassForType() {
        return classForType;
    }

    /**
     * The field implementation type, e.g.
     * {@code IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl}.
     */
    public String getTypeImplConstant() {
        return typeImplConstant;
    }

    /**
     * The column types of the field's columns (one column).
     */
    public ColumnSQLType[] getDefaultColumnTypes() {
        // A new array is made on each call, so callers may change it freely.
        return new ColumnSQLType[]{columnType};
    }

    /**
     * {length, scale} of the default column; 0 keeps the database's default.
     */
    public int[] getDefaultLengthAndScale() {
        return new int[]{length, scale};
    }
}
