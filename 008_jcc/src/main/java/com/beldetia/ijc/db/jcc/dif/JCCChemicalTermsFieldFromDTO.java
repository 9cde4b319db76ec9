/*
 * Turns a stored field description into a JCC chemical terms field. It acts only when the entity
 * is a JCCEntity and the implementation type maps to the default chemical terms field type. In
 * that case it copies the id, name, description, column names and table index into
 * JCCFieldChemicalTerms.create; in every other case it returns null.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

/**
 * Implementation of the ChemicalTerms field converter for JCC database.
 */
public class JCCChemicalTermsFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW env) {
        if (!(entity instanceof JCCEntity)) {
            return null;
        }
        
        String type = fldInfo.getImplType();
        String fieldType = DBImplPrivateConstants.getFieldType(type);
        // Any other field type yields null.
        if ("IJC_Default_Implementation_v1_DBChemicalTermsField".equals(fieldType)) {
            
            String id = fldInfo.getId();
            String name = fldInfo.getName();
            String desc = fldInfo.getDescription();
            
            // The cast assumes the description is a FieldInfo; any other subtype throws
            // ClassCastException here.
            FieldInfo fi = (FieldInfo) fldInfo;
            List<String> columns = fi.getDBColumnNames();
            // The create call takes an array, so the column list is copied in its original order.
            String[] colNames = columns.toArray(new String[columns.size()]);
            
            int tableIndex = fi.getTableIndex();
            
            JCCFieldChemicalTerms fld = JCCFieldChemicalTerms.create(entity, id, name, desc, type, colNames, tableIndex, env);
            
            return fld;           
        }
        
        return null;
    }
}
