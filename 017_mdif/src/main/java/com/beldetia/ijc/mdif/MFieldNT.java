/*
 * Describes a new field type: on top of what MNewType keeps, it stores the data-type capability
 * class and the value class that such fields hold. The item type string is passed to MNewType as
 * both of its first two arguments.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

/**
 * Field New Type
 */
public class MFieldNT extends MNewType<DFField, DFEntity> {

    private Class<? extends DFFieldDataTypeCapability> fieldType;
    private Class valueClass;
    
    public MFieldNT(
                Class<? extends DFFieldDataTypeCapability> fieldType,
                Class valueClass,
                Class[] capabilities,
                String dfItemType,
                Class optionClass,
                MContainer<DFField,DFEntity> container) {
        
        super(dfItemType, dfItemType, capabilities, optionClass, container);
        this.fieldType = fieldType;
        this.valueClass = valueClass;                
    }
        
    public Class<? extends DFFieldDataTypeCapability> getFieldType(){
        return fieldType;
    }
    
    public Class getValueClass(){
        return valueClass;
    }
}
