/*
 * Options for creating a database-backed field on an entity. createItem builds an MField from the
 * value class and field type held by the MStdFieldNT, then attaches an MDBColumn named from
 * columnBaseName and typed from the single column description that getColumns returns. getColumns
 * builds that description lazily from the base name and a native type derived from the value
 * class, and caches it, so setColumnBaseName has to be called before the first getColumns or
 * createItem for the cached description to carry the right name.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFInsertOptions;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;

public class MStdFieldNTO extends MNewTypeOptions<DFField, DFEntity> implements DFNewTypeWellKnownOptions.NewDBField {

    /**
     * Used both as the column name in createItem and as the name inside the cached column
     * description.
     */
    protected String columnBaseName;
    /**
     * Kept for callers; createItem does not apply it to the field or column.
     */
    private DefaultValue defaultValue;
    private DFField.Required required;
    /**
     * Created once by getColumns and reused afterwards; a later setColumnBaseName changes the
     * column name in createItem but not this cached description.
     */
    protected DFNewTypeWellKnownOptions.DBColumnInfo colInfo;

    @Override
    public DFField createItem() {
        DFEntity ent = getParent();
        // The new type must be an MStdFieldNT, which supplies the value class and field type for
        // the field.
        MStdFieldNT nt = (MStdFieldNT)getNewType();
        MField field = MField.createField(ent, Utils.createGuid(), getNewDFItemName(), nt.getValueClass(), nt.getFieldType());

        MDBColumn column = new MDBColumn();
        column.setColumnName(columnBaseName, null);
        // getColumns always returns exactly one description, so index 0 is its native type; scale,
        // length, JDBC type and native type are all copied from it.
        DBDatabaseInfo.NativeType nativeType = getColumns()[0].getNativeTypeDefinition();
        column.setScale(nativeType.getScale(), null);
        column.setLength(nativeType.getLength(), null);
        column.setJdbcType(nativeType.getJdbcType());
        column.setNativeType(nativeType.getNativeType());
        field.setDBColumn(column);
        // The field is added to the new type's container only after its column is set, so the
        // container never holds a field without one.
        nt.getContainer().add(field);
        return field;
    }

    //<editor-fold defaultstate="collapsed" desc="--- getter/setters ---">
    @Override
    public void setColumnBaseName(String name) {
        columnBaseName = name;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="--- DFNewTypeWellKnownOptions.NewDBField ---">
    @Override
    public DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        if (colInfo==null) {
            // The native type is looked up from the value class of the new type, for example the
            // class given to the MStdFieldNT constructor.
            colInfo = new MColumnInfo(columnBaseName, MColumnInfo.getNativeType(((MFieldNT)getNewType()).getValueClass()));
        }
        return new DFNewTypeWellKnownOptions.DBColumnInfo[]{colInfo};
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="--- getters ---">
    public DefaultValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(DefaultValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Deprecated
    public boolean isDisctinctValues() {
        throw new IllegalStateException("Method has been deprecated.");
    }

    @Deprecated
    public void setDisctinctValues(boolean distinctValues) {
        throw new IllegalStateException("Method has been deprecated.");
    }

    public DFField.Required getRequired() {
        return required;
    }

    public void setRequired(DFField.Required required) {
        this.required = required;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="--- SUPP OPS ---">
    public DFDataConvertor getConvertor() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DFInsertOptions createInsertOptions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    //</editor-fold>

}
