/*
 * Holds the value class of a database field's type and its required flag. The flag starts as FALSE
 * and can change through setRequired; the field reports it through getRequired.
 */
package com.beldetia.dif.db.api.field;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFField;

/**
 * The data type capability of a database field: the class of its values and whether a value is
 * required.
 */
public abstract class DBFieldDataTypeAbstractImpl implements DFFieldDataTypeCapability {

    private final Class<?> fieldClass;
    /**
     * Volatile, so a change made by setRequired is seen by other threads that read it.
     */
    private volatile DFField.Required required = DFField.Required.FALSE;

    protected DBFieldDataTypeAbstractImpl(Class<?> fieldClass) {
        this.fieldClass = fieldClass;
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }

    /**
     * The data type capability interface this type offers.
     */
    public abstract Class<? extends DFFieldDataTypeCapability> getCapabilityClass();

    public DFField.Required getRequired() {
        return required;
    }

    public void setRequired(DFField.Required required) {
        this.required = required;
    }
}
