/*
 * New-type descriptor for ordinary database-backed fields: it registers DBFieldCapability together
 * with the given data type capability and names MStdFieldNTO as its options class.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

public class MStdFieldNT extends MFieldNT {

    public MStdFieldNT(Class<? extends DFFieldDataTypeCapability> fieldType,
                       Class valueClass,
                       String dfItemType,
                       MContainer<DFField, DFEntity> container) {
        // The capability array pairs the database capability with the data type capability, and
        // MStdFieldNTO.class tells the base type which options object builds the field.
        super(fieldType,
                valueClass,
                new Class[]{DBFieldCapability.class, fieldType},
                dfItemType, MStdFieldNTO.class, container);
    }

}
