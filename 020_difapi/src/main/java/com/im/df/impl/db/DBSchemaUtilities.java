package com.im.df.impl.db;

import com.beldetia.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.Date;
import java.util.List;

/**
 * Helpers of the database-backed schema.
 */
public final class DBSchemaUtilities {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";

    private DBSchemaUtilities() {
    }

    /**
     * The data type of a database field from its capability type (the part of the field type
     * after '#', e.g. {@code IJC_Default_Implementation_v1_DBIntegerImpl}).
     *
     * @throws IllegalArgumentException for a capability type without a basic data type
     */
    public static DFFieldDataTypeCapability createBasicFieldType(DFEntity entity, String capabilityType, String[] colNames, List<PropInfo> xAttrs) {
        String kind = capabilityType == null ? "" : capabilityType.substring(capabilityType.startsWith(PREFIX) ? PREFIX.length() : 0);
        switch (kind) {
            case "DBIntegerImpl":
                return new IntegerType();
            case "DBFloatField":
                return new FloatType();
            case "DBTextImpl":
                return new TextType();
            case "DBBooleanImpl":
                return new BooleanType();
            case "DBDateImpl":
                return new DateType();
            case "DBBinaryImpl":
                return new BinaryType();
            case "DBJChemStructureImpl":
                return new StructureType();
            default:
                throw new IllegalArgumentException("No basic data type for " + capabilityType);
        }
    }

    private static final class IntegerType extends DBFieldDataTypeAbstractImpl implements DFFieldIntegerCapability {
        IntegerType() {
            super(Integer.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldIntegerCapability.class;
        }
    }

    private static final class FloatType extends DBFieldDataTypeAbstractImpl implements DFFieldFloatCapability {
        FloatType() {
            super(Double.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldFloatCapability.class;
        }
    }

    private static final class TextType extends DBFieldDataTypeAbstractImpl implements DFFieldTextCapability {
        TextType() {
            super(String.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldTextCapability.class;
        }
    }

    private static final class BooleanType extends DBFieldDataTypeAbstractImpl implements DFFieldBooleanCapability {
        BooleanType() {
            super(Boolean.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldBooleanCapability.class;
        }
    }

    private static final class DateType extends DBFieldDataTypeAbstractImpl implements DFFieldDateCapability {
        DateType() {
            super(Date.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldDateCapability.class;
        }
    }

    private static final class BinaryType extends DBFieldDataTypeAbstractImpl implements DFFieldBinaryCapability {
        BinaryType() {
            super(byte[].class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldBinaryCapability.class;
        }
    }

    /** Structures are kept as their text. */
    private static final class StructureType extends DBFieldDataTypeAbstractImpl implements DFFieldStructureCapability {
        StructureType() {
            super(String.class);
        }

        @Override
        public Class<? extends DFFieldDataTypeCapability> getCapabilityClass() {
            return DFFieldStructureCapability.class;
        }
    }
}
