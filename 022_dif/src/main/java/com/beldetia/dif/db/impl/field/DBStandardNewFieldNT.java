/*
 * New type that adds a single-column field to an entity. Its options offer the native types the
 * database lists for the generic column type. createOperations emits an add-column operation and
 * then an add-field operation that refers to that column operation by id. Both createField
 * variants here throw UnsupportedOperationException.
 */
package com.beldetia.dif.db.impl.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * New type making a standard field over a new column of the entity's table, of the native types
 * the database offers for the field's generic column type.
 */
public final class DBStandardNewFieldNT extends DBNewFieldAbstractNT {

    private final String name;
    private final GenericColumnType columnType;

    public DBStandardNewFieldNT(DBFieldsContainer container, String name, String kind, GenericColumnType columnType) {
        // The type string is PromoteFieldBuilder.TYPE_PREFIX followed by the kind.
        // getCapabilityTypes and createOperations look up capabilities by that string.
        super(container, PromoteFieldBuilder.TYPE_PREFIX + kind);
        this.name = name;
        this.columnType = columnType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> list = new ArrayList<>();
        list.add(DBFieldCapability.class);
        // Only the first type-specific capability class for this type string is added after
        // DBFieldCapability.
        list.add(DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(getType())[0]);
        return list;
    }

    /**
     * Valid while the name and the column name are given.
     */
    @Override
    protected DBNewFieldNTO createOptions() {
        // The first column of the options then offers every native type the database lists for
        // this field's generic column type.
        DBNewFieldNTO options = new DBNewFieldNTO(getFieldsContainer(), name, getType()) {
            @Override
            public boolean isValid() {
                // Status is refreshed with an empty callback before the parent's check, so
                // validity reflects the current name and column.
                updateStatus(status -> { });
                return super.isValid();
            }
        };
        ((DBNewFieldNTO.DBColumnInfoImpl) options.getColumns()[0]).setAllNativeTypeDefinitions(
                getSchemaImpl().getDBInfo().availableNativeTypesForColumnType(columnType.getId()));
        return options;
    }

    @Override
    protected DFField createField() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Adds the column to the entity's first table, then the field over it.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBNewFieldNTO opts = getOptions();
        DBEntityAbstractImpl entity = getEntityImpl();
        String column = opts.getColumns()[0].getColumnName();
        DBDatabaseInfo.NativeType nativeType = opts.getColumns()[0].getNativeTypeDefinition();
        // The column goes into table 0 of the entity's table set. Its Java class comes from the
        // basic field type for this capability, and its SQL type and definition come from the
        // chosen native type.
        OperationDefinition addColumn = OperationDefinitionFactory.addColumn(entity.getTableSetInfo(), 0, column,
                ((DBFieldDataTypeAbstractImpl) DBSchemaUtilities.createBasicFieldType(entity, DBImplPrivateConstants.getCapabilityType(getType()),
                        null, null)).getFieldClass(),
                nativeType.getNativeType(), nativeType.columnDefinition(), entity, false);
        ops.add(addColumn);
        String fieldId = Utils.createGuid();
        // The column operation's id links the field to the column made in the same batch. The
        // field is not required, and the extended attributes come from the options.
        ops.add(OperationDefinitionFactory.addField(getSchemaImpl().getId(), entity.getId(), fieldId, addColumn.getID(),
                opts.getNewDFItemName(), getType(), 0, AbstractFieldInfo.Required.FALSE, opts.getXAttributes()));
        return fieldId;
    }
}
