/*
 * Fluent builders that describe one new field of an entity and create it when `build` is called.
 * Each concrete subclass fixes the field kind. Most reach `createField`, which picks a matching
 * new-field type from the entity, names it, and adjusts the native column type, size and scale;
 * the others call a `DFFields` factory. `build` first creates the field through `buildInternal`,
 * then applies required and default only if they were set. `finishField` hands back the owning
 * `EntityBuilder` so its chain can continue.
 */
package com.beldetia.ijc.mdif.builders;

import com.im.commons.Callback;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;

import java.text.MessageFormat;

/**
 * `T` is the concrete subclass itself. The shared setters return `T` so that a chain keeps access
 * to subclass methods such as `size`.
 */
public abstract class FieldBuilder<T extends FieldBuilder> {

    static BinaryFieldBuilder binaryFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new BinaryFieldBuilder(entityBuilder, name);
    }

    static BooleanFieldBuilder booleanFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new BooleanFieldBuilder(entityBuilder, name);
    }

    static ChemTermsFieldBuilder chemTermsFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new ChemTermsFieldBuilder(entityBuilder, name);
    }

    static DateFieldBuilder dateFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new DateFieldBuilder(entityBuilder, name);
    }

    static DynamicUrlFieldBuilder dynamicUrlFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new DynamicUrlFieldBuilder(entityBuilder, name);
    }

    static FloatFieldBuilder floatFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new FloatFieldBuilder(entityBuilder, name);
    }

    static IntFieldBuilder intFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new IntFieldBuilder(entityBuilder, name);
    }

    static LongFieldBuilder longFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new LongFieldBuilder(entityBuilder, name);
    }

    static StaticUrlFieldBuilder staticUrlFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new StaticUrlFieldBuilder(entityBuilder, name);
    }

    static TextArrayFieldBuilder textArrayFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new TextArrayFieldBuilder(entityBuilder, name);
    }

    static TextFieldBuilder textFieldBuilder(EntityBuilder entityBuilder, String name) {
        return new TextFieldBuilder(entityBuilder, name);
    }

    private final EntityBuilder entityBuilder;

    private final String fieldName;

    /**
     * Starts equal to the field name. Only builders that pass `getColumnName()` to creation use
     * it.
     */
    private String columnName;

    /**
     * Null leaves the requirement as the created field has it; `setRequiredAndDefault` skips
     * nulls.
     */
    private DFField.Required required;

    private DefaultValue defaultValue;

    /**
     * Because this constructor is private, subclasses can only be the classes nested in this file.
     */
    private FieldBuilder(EntityBuilder entityBuilder, String name) {
        this.entityBuilder = entityBuilder;
        this.fieldName = name;
        this.columnName = name;
    }

    /**
     * Does not create anything. Creation happens later, when the owner calls `build`.
     */
    public EntityBuilder finishField() {
        return entityBuilder;
    }

    String getFieldName() {
        return fieldName;
    }

    String getColumnName() {
        return columnName;
    }

    public final T columnName(String columnName) {
        this.columnName = columnName;
        // `getClass().cast(this)` always succeeds. The unchecked cast to `T` holds because each
        // subclass names itself as `T`.
        return (T) getClass().cast(this);
    }

    public final T required(DFField.Required required) {
        this.required = required;
        return (T) getClass().cast(this);
    }

    public final T required() {
        this.required = DFField.Required.TRUE;
        return (T) getClass().cast(this);
    }

    public final T defaultValue(DefaultValue defaultValue) {
        this.defaultValue = defaultValue;
        return (T) getClass().cast(this);
    }

    /**
     * A `DefaultValue` is kept as given, and any other object is wrapped. For example,
     * `defaultValue(5)` stores `DefaultValue.create(5)`.
     */
    public final T defaultValue(Object value) {
        DefaultValue def = value instanceof DefaultValue ? (DefaultValue) value
                : DefaultValue.create(value);
        this.defaultValue = def;
        return (T) getClass().cast(this);
    }

    /**
     * Required and default are set after creation because they are applied to the created field
     * itself.
     */
    DFField build(DFEntity entity, DFEnvironmentRW env) throws Throwable {
        DFField result = buildInternal(entity, env);
        setRequiredAndDefault(result, env);
        return result;
    }

    private void setRequiredAndDefault(DFField field, DFEnvironmentRW env) throws Throwable {
        if (required != null) {
            field.setRequired(required, env);
        }
        if (defaultValue != null) {
            field.setDefaultValue(defaultValue, env);
        }
    }

    abstract DFField buildInternal(DFEntity entity, DFEnvironmentRW env);

    /**
     * Picks the first new type that offers both DB field support and the requested type
     * capability. It sets item and column names, then adjusts only the first column. The SQL type
     * is applied before size and scale, so `reSize`/`reScale` change the chosen native type. A
     * size or scale of -1 keeps the type's own. `optionsModifier` runs last, after the other
     * settings. The first created item is returned.
     */
    private static DFField createField(DFEntity entity, String fieldName, String columnName,
            Class<? extends DFCapability> fieldTypeCapability, int size, int scale,
            DBDatabaseInfo.ColumnSQLType sqlType, Callback<DFNewTypeWellKnownOptions.NewDBField> optionsModifier,
            DFEnvironmentRW env) {
        DFNewType<DFField> nt = DIFUtilities
                .findFirstAppropriateNewType(entity.getFields().getNewTypes(), false,
                        new Class[]{DBFieldCapability.class, fieldTypeCapability}, null);
        DFNewTypeOptions options = nt.getOptions();
        DFNewTypeWellKnownOptions.NewDBField newFieldOptions = (DFNewTypeWellKnownOptions.NewDBField) options;
        newFieldOptions.setNewDFItemName(fieldName);
        newFieldOptions.setColumnBaseName(columnName);
        DFNewTypeWellKnownOptions.DBColumnInfo colInfo = newFieldOptions.getColumns()[0];
        if (sqlType != null) {
            updateColumnSQLType(colInfo, sqlType);
        }
        if (size != -1) {
            // For example, size 20 replaces the native definition with a copy resized to 20. A
            // later scale change is then applied to that copy.
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reSize(size));
        }
        if (scale != -1) {
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reScale(scale));
        }
        if (optionsModifier != null) {
            optionsModifier.apply(newFieldOptions);
        }
        DFField field = nt.create(env).iterator().next();
        return field;
    }

    /**
     * Uses the first native type whose column type equals `sqlType` and stops there. If none
     * matches, it throws `IllegalArgumentException`, and no field is created.
     */
    private static void updateColumnSQLType(DFNewTypeWellKnownOptions.DBColumnInfo colInfo,
            DBDatabaseInfo.ColumnSQLType sqlType) {
        DBDatabaseInfo.NativeType[] allTypes = colInfo.getAllNativeTypeDefinitions();
        for (DBDatabaseInfo.NativeType allType : allTypes) {
            if (sqlType.equals(allType.getColumnType())) {
                colInfo.setNativeTypeDefinition(allType);
                return;
            }
        }
        throw new IllegalArgumentException(
                MessageFormat.format("{0} is invalid type for given column.", sqlType));
    }

    /**
     * Adds an optional SQL column type. While it stays null, `createField` keeps the new type's
     * default native definition.
     */
    public static abstract class FieldBuilderWithSQLType<T extends FieldBuilder> extends FieldBuilder<T> {

        private DBDatabaseInfo.ColumnSQLType sqlType = null;

        public FieldBuilderWithSQLType(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public final T sqlType(DBDatabaseInfo.ColumnSQLType sqlType) {
            this.sqlType = sqlType;
            return (T) getClass().cast(this);
        }

        DBDatabaseInfo.ColumnSQLType getSqlType() {
            return sqlType;
        }

    }

    /**
     * Binary field with default size and scale, plus the optional SQL type.
     */
    public static final class BinaryFieldBuilder
            extends FieldBuilderWithSQLType<BinaryFieldBuilder> {

        private BinaryFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return createField(entity, getFieldName(), getColumnName(),
                    DFFieldBinaryCapability.class, -1, -1, getSqlType(), null, env);
        }

    }

    public static final class BooleanFieldBuilder
            extends FieldBuilderWithSQLType<BooleanFieldBuilder> {

        private BooleanFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return createField(entity, getFieldName(), getColumnName(),
                    DFFieldBooleanCapability.class, -1, -1, getSqlType(), null, env);
        }

    }

    /**
     * Created through the `DFFields` factory from the field name, type and formula alone. Column
     * name, required/default aside, plays no part, and unset `fieldType` or `formula` are passed
     * as null.
     */
    public static final class ChemTermsFieldBuilder extends FieldBuilder<ChemTermsFieldBuilder> {

        private GenericColumnType fieldType;

        private String formula;

        private ChemTermsFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public ChemTermsFieldBuilder fieldType(GenericColumnType fieldType) {
            this.fieldType = fieldType;
            return this;
        }

        public ChemTermsFieldBuilder formula(String formula) {
            this.formula = formula;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return DFFields.createChemTermsField(entity, getFieldName(), fieldType, formula, env);
        }

    }

    public static final class DateFieldBuilder extends FieldBuilderWithSQLType<DateFieldBuilder> {

        private DateFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return createField(entity, getFieldName(), getColumnName(), DFFieldDateCapability.class,
                    -1, -1, getSqlType(), null, env);
        }

    }

    /**
     * Created through the `DFFields` factory without a column name. Mime type and URL template
     * default to empty strings and parameters to an empty array.
     */
    public static final class DynamicUrlFieldBuilder
            extends FieldBuilder<DynamicUrlFieldBuilder> {

        private String mimeType = "";

        private String urlTemplate = "";

        private DFField[] params = new DFField[0];

        private DynamicUrlFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public DynamicUrlFieldBuilder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public DynamicUrlFieldBuilder urlTemplate(String urlTemplate) {
            this.urlTemplate = urlTemplate;
            return this;
        }

        public DynamicUrlFieldBuilder params(DFField[] params) {
            this.params = params;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return DFFields
                    .createDynamicURLField(entity, getFieldName(), mimeType, urlTemplate, params, env);
        }

    }

    /**
     * The only builder here that passes both a size and a scale. Each is -1 until set, which keeps
     * the type's default.
     */
    public static final class FloatFieldBuilder extends FieldBuilderWithSQLType<FloatFieldBuilder> {

        private int size = -1;

        private int scale = -1;

        private FloatFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public FloatFieldBuilder size(int size) {
            this.size = size;
            return this;
        }

        public FloatFieldBuilder scale(int scale) {
            this.scale = scale;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return createField(entity, getFieldName(), getColumnName(), DFFieldFloatCapability.class,
                    size, scale, getSqlType(), null, env);
        }

    }

    public static final class IntFieldBuilder extends FieldBuilderWithSQLType<IntFieldBuilder> {

        private IntFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return createField(entity, getFieldName(), getColumnName(),
                    DFFieldIntegerCapability.class, -1, -1, getSqlType(), null, env);
        }

    }

    /**
     * Passes the column name and the size straight to the `DFFields` factory, so an unset size
     * arrives there as -1.
     */
    public static final class StaticUrlFieldBuilder extends FieldBuilder<StaticUrlFieldBuilder> {

        private int size = -1;

        private String mimeType = "";

        private StaticUrlFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public StaticUrlFieldBuilder size(int size) {
            this.size = size;
            return this;
        }

        public StaticUrlFieldBuilder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return DFFields
                    .createStaticURLField(entity, getFieldName(), getColumnName(), size, mimeType, env);
        }

    }

    /**
     * Created exactly like an integer field, then marked with the extended attribute
     * "prop_long_needed" = "true". That attribute is the only difference from `IntFieldBuilder`.
     */
    public static final class LongFieldBuilder extends FieldBuilderWithSQLType<LongFieldBuilder> {

        private LongFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            DFField field = createField(entity, getFieldName(), getColumnName(),
                    DFFieldIntegerCapability.class, -1, -1, getSqlType(), null, env);
            XAttributeCapability xattr = DIFUtilities
                    .findCapability(field, XAttributeCapability.class);
            xattr.putXAttribute("prop_long_needed", "true", env);
            return field;
        }

    }

    /**
     * Without an SQL type, the `DFFields` text-array factory is used. With one, `createField` is
     * used so the native type can be chosen, passing the size but no scale.
     */
    public static final class TextArrayFieldBuilder
            extends FieldBuilderWithSQLType<TextArrayFieldBuilder> {

        private int size = -1;

        private TextArrayFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public TextArrayFieldBuilder size(int size) {
            this.size = size;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return (getSqlType() == null)
                    ? DFFields.createTextArrayField(entity, getFieldName(), getColumnName(), size, env)
                    : createField(entity, getFieldName(), getColumnName(),
                            DFFieldTextArrayCapability.class, size, -1, getSqlType(), null, env);
        }

    }

    /**
     * Same split as the text-array builder: the factory when no SQL type is set, otherwise
     * `createField` with the text capability, the size and no scale.
     */
    public static final class TextFieldBuilder extends FieldBuilderWithSQLType<TextFieldBuilder> {

        private int size = -1;

        private TextFieldBuilder(EntityBuilder entityBuilder, String name) {
            super(entityBuilder, name);
        }

        public TextFieldBuilder size(int size) {
            this.size = size;
            return this;
        }

        @Override
        DFField buildInternal(DFEntity entity, DFEnvironmentRW env) {
            return (getSqlType() == null)
                    ? DFFields.createTextField(entity, getFieldName(), getColumnName(), size, env)
                    : createField(entity, getFieldName(), getColumnName(),
                            DFFieldTextCapability.class, size, -1, getSqlType(), null, env);
        }

    }

}
