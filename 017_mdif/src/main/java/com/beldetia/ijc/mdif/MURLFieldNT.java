/*
 * New-type descriptor for calculated URL fields: it registers DFFieldCalcCapability together with
 * the data type capability instead of a database capability, and names MURLFieldNTO as its options
 * class.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

public class MURLFieldNT extends MFieldNT {

    public MURLFieldNT(Class<? extends DFFieldDataTypeCapability> fieldType,
                       Class valueClass,
                       String dfItemType,
                       MContainer<DFField, DFEntity> container) {
        // The calc capability here matches the anonymous capability that MURLFieldNTO.createItem
        // attaches to each new field.
        super(fieldType,
                valueClass,
                new Class[]{DFFieldCalcCapability.class, fieldType},
                dfItemType, MURLFieldNTO.class, container);
    }
}
