/*
 * Static helpers that create fields of each value kind on an entity, and that find or classify
 * fields by capability. Column-backed creators go through createDBField, which picks a new type
 * offering the database field capability and the type capability but not chemical terms. create
 * then names the field, sets the column base name, and resizes or rescales the first column's
 * native type. Calculated URL and chemical terms fields fill their own options and create
 * directly. findNewType turns a missing new type into an IllegalStateException that names the
 * entity and the type.
 */
package com.im.df.api.ddl;

import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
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
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

/**
 * Creating and finding fields. Fields are created through the entity's new types; a size or
 * scale of -1 keeps the type's default.
 */
public final class DFFields {

    private DFFields() {
    }

    /**
     * The integer, boolean, date and binary creators pass -1 for both size and scale, so the
     * column keeps the type's default native definition.
     */
    public static DFField createIntegerField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldIntegerCapability.class, -1, -1, env);
    }

    /**
     * Takes both size and scale. For example, size 10 and scale 2 first resize and then rescale
     * the first column's native type definition.
     */
    public static DFField createFloatField(DFEntity entity, String name, String columnName, int size, int scale, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldFloatCapability.class, size, scale, env);
    }

    public static DFField createBooleanField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldBooleanCapability.class, -1, -1, env);
    }

    /**
     * The text and text array creators take only a size; scale stays -1, so the default is kept.
     */
    public static DFField createTextField(DFEntity entity, String name, String columnName, int size, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldTextCapability.class, size, -1, env);
    }

    public static DFField createTextArrayField(DFEntity entity, String name, String columnName, int size, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldTextArrayCapability.class, size, -1, env);
    }

    public static DFField createDateField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldDateCapability.class, -1, -1, env);
    }

    public static DFField createBinaryField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return createDBField(entity, name, columnName, DFFieldBinaryCapability.class, -1, -1, env);
    }

    /**
     * A URL field stored in a column.
     */
    public static DFField createStaticURLField(DFEntity entity, String name, String columnName, int size, String mimeType, DFEnvironmentRW env) {
        // Excluding the calculated capability makes sure a column-stored URL new type is chosen
        // rather than the computed one.
        DFNewType<DFField> nt = findNewType(entity, DBFieldCapability.class, DFFieldURLCapability.class, DFFieldCalcCapability.class);
        DFNewTypeWellKnownOptions.NewDBField options = (DFNewTypeWellKnownOptions.NewDBField) nt.getOptions();
        // The mime type is applied only when the chosen options also implement the dynamic URL
        // options; otherwise the argument has no effect.
        if (options instanceof DFNewTypeWellKnownOptions.NewDynamicURLField) {
            ((DFNewTypeWellKnownOptions.NewDynamicURLField) options).setMimeType(mimeType);
        }
        // Reuses the same naming and column sizing steps as the plain column fields, with scale
        // left at its default.
        return create(nt, options, name, columnName, size, -1, env);
    }

    /**
     * A URL computed from other fields: {0}, {1}... in the template stand for their values.
     */
    public static DFField createDynamicURLField(DFEntity entity, String name, String mimeType, String template, DFField[] fields, DFEnvironmentRW env) {
        // Requires both the calculated and URL capabilities, with nothing excluded; findNewType
        // throws if no such new type exists.
        DFNewType<DFField> nt = findNewType(entity, DFFieldCalcCapability.class, DFFieldURLCapability.class, null);
        DFNewTypeWellKnownOptions.NewDynamicURLField options = (DFNewTypeWellKnownOptions.NewDynamicURLField) nt.getOptions();
        options.setNewDFItemName(name);
        options.setMimeType(mimeType);
        // The template and the fields its placeholders refer to are bundled together into one
        // CalcTemplate.
        options.setCalcTemplate(new CalcTemplate(template, fields));
        return nt.create(env).iterator().next();
    }

    /**
     * A field computed by a chemical terms formula, of the given value kind.
     */
    public static DFField createChemTermsField(DFEntity entity, String name, GenericColumnType type, String formula, DFEnvironmentRW env) {
        // The first lookup wants chemical terms plus the capability matching the value type. If
        // that finds nothing, the fallback passes the chemical terms capability twice, so it needs
        // only that one, and it throws if even that is missing.
        DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(entity.getFields().getNewTypes(), false,
                new Class[]{DFFieldChemicalTermsCapability.class, typeCapability(type)}, null);
        // the database new types offer no value-type capability: they take the type from the options
        nt = nt != null ? nt : findNewType(entity, DFFieldChemicalTermsCapability.class, DFFieldChemicalTermsCapability.class, null);
        // Whichever new type was found, its options must be the chemical terms kind.
        DFNewTypeWellKnownOptions.NewCTField options = (DFNewTypeWellKnownOptions.NewCTField) nt.getOptions();
        options.setNewDFItemName(name);
        // The generic type is always set on the options, so a fallback new type without a type
        // capability still learns the value kind.
        options.setGenericType(type);
        options.setFormula(formula);
        return nt.create(env).iterator().next();
    }

    /**
     * Maps a column type to the field capability used to pick a new type. Any type not listed,
     * null included, maps to the text capability.
     */
    private static Class<?> typeCapability(GenericColumnType type) {
        if (type == GenericColumnType.INTEGER) {
            return DFFieldIntegerCapability.class;
        } else if (type == GenericColumnType.FLOAT) {
            return DFFieldFloatCapability.class;
        } else if (type == GenericColumnType.BOOLEAN) {
            return DFFieldBooleanCapability.class;
        } else if (type == GenericColumnType.DATE) {
            return DFFieldDateCapability.class;
        } else if (type == GenericColumnType.BINARY) {
            return DFFieldBinaryCapability.class;
        } else if (type == GenericColumnType.URL) {
            return DFFieldURLCapability.class;
        }
        return DFFieldTextCapability.class;
    }

    /**
     * The field holding the entity's structures, or null.
     */
    public static DFField findStructureField(DFEntity entity) {
        // Scans the fields in container order and returns the first one with the structure
        // capability, so when several qualify only the first is found.
        for (DFField field : entity.getFields().getItems()) {
            if (DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null) {
                return field;
            }
        }
        return null;
    }

    public static boolean isChemicalTerms(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldChemicalTermsCapability.class) != null;
    }

    public static boolean isDBField(DFField field) {
        return DIFUtilities.findCapability(field, DBFieldCapability.class) != null;
    }

    private static DFField createDBField(DFEntity entity, String name, String columnName, Class<?> typeCapability, int size, int scale, DFEnvironmentRW env) {
        // The chemical terms capability is excluded so that a calculated new type offering the
        // same type capability is not chosen for a column-backed field.
        DFNewType<DFField> nt = findNewType(entity, DBFieldCapability.class, typeCapability, DFFieldChemicalTermsCapability.class);
        return create(nt, (DFNewTypeWellKnownOptions.NewDBField) nt.getOptions(), name, columnName, size, scale, env);
    }

    private static DFField create(DFNewType<DFField> nt, DFNewTypeWellKnownOptions.NewDBField options, String name, String columnName,
            int size, int scale, DFEnvironmentRW env) {
        options.setNewDFItemName(name);
        options.setColumnBaseName(columnName);
        // The options must hold at least one column; only the first one's native type is changed.
        DFNewTypeWellKnownOptions.DBColumnInfo colInfo = options.getColumns()[0];
        // A value of -1 keeps the default. Sizing happens before scaling, so a rescale applies to
        // the already resized definition.
        if (size != -1) {
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reSize(size));
        }
        if (scale != -1) {
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reScale(scale));
        }
        // Only the first item created is returned.
        return nt.create(env).iterator().next();
    }

    private static DFNewType<DFField> findNewType(DFEntity entity, Class<?> capability, Class<?> typeCapability, Class<?> excluded) {
        // A null exclusion is passed as no array at all rather than as an array holding null.
        DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(entity.getFields().getNewTypes(), false,
                new Class[]{capability, typeCapability}, excluded == null ? null : new Class[]{excluded});
        if (nt == null) {
            throw new IllegalStateException("The entity " + entity.getName() + " cannot create fields of type " + typeCapability.getSimpleName());
        }
        return nt;
    }
}
