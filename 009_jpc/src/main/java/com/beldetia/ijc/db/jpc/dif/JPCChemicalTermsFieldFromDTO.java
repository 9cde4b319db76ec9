/*
 * Builds JPC chemical-terms fields from stored field DTOs. It returns null unless the entity is a
 * JPC entity and the DTO's implementation type maps to the default chemical-terms field type.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

public class JPCChemicalTermsFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW env) {
        if (!(entity instanceof JPCEntity)) {
            return null;
        }
        final String type = fldInfo.getImplType();
        String fieldType = DBImplPrivateConstants.getFieldType(type);
        // Every other field type is left for other providers by returning null at the end.
        if ("IJC_Default_Implementation_v1_DBChemicalTermsField".equals(fieldType)) {
            final String id = fldInfo.getId();
            final String name = fldInfo.getName();
            final String desc = fldInfo.getDescription();
            // The cast assumes a DTO of this field type is always a FieldInfo; another
            // AbstractFieldInfo subtype would throw ClassCastException here.
            FieldInfo fi = (FieldInfo) fldInfo;
            final List<String> columns = fi.getDBColumnNames();
            final String[] colNames = columns.toArray(new String[columns.size()]);
            // The table index and column names are passed unchanged to
            // JPCFieldChemicalTerms.create together with the id, name, description and type.
            final int tableIndex = fi.getTableIndex();
            final JPCFieldChemicalTerms fld = JPCFieldChemicalTerms.create(entity, id, name, desc, type, colNames, tableIndex, env);
            return fld;
        }
        return null;
    }

}
