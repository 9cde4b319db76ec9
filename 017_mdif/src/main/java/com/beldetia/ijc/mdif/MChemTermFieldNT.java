/*
 * Describes the new-field type for chemical terms fields. It declares three capabilities for such
 * a field: the DB field capability, the chemical terms capability and the given data type
 * capability. It names MChemTermFieldNTO as its options class.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

public class MChemTermFieldNT extends MFieldNT {

    public MChemTermFieldNT(Class<? extends DFFieldDataTypeCapability> fieldType, Class valueClass, String dfItemType, MContainer<DFField, DFEntity> container) {
        super(fieldType, valueClass, new Class[]{DBFieldCapability.class, DFFieldChemicalTermsCapability.class, fieldType}, dfItemType, MChemTermFieldNTO.class, container);
    }

}
