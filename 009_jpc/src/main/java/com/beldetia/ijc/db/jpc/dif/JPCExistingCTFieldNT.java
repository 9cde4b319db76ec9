/*
 * New-type handler for chemical-terms fields that map onto existing columns of a JPC entity. It
 * creates options through JPCExistingCTFieldNTO, adds the chemical-terms capability to the
 * inherited ones, and turns a FieldInfo DTO into a JPCFieldChemicalTerms bound to the owning
 * entity.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldAbstractNT;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class JPCExistingCTFieldNT extends DBExistingFieldAbstractNT<FieldInfo>{

    public JPCExistingCTFieldNT(DBFieldsContainer dBFieldsContainer, String fieldType, String[] colTypes) {
        super(dBFieldsContainer, fieldType, colTypes);
    }

    @Override
    protected String createOperations(List ops) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected JPCExistingCTFieldNTO createOptions() {
        
        // The default field name comes from the localized bundle. The options get this handler's
        // container, type and column types.
        final String defaultName = NbBundle.getMessage(JPCExistingCTFieldNT.class, "NAME_newField");
        JPCExistingCTFieldNTO opts = new JPCExistingCTFieldNTO(
                getFieldsContainer(),
                defaultName,
                getType(),
                getColumnTypes()
        );
        
       return opts;
      
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The inherited capability list is extended in place with the chemical-terms capability.
        List<Class> caps = super.getCapabilityTypes();
        caps.add(DFFieldChemicalTermsCapability.class);
        return caps;
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        // The cast assumes the container's entity is a JPCEntity; any other entity type fails with
        // ClassCastException.
        final JPCEntity entity = getEntity();
        return JPCFieldChemicalTerms.create(entity, dto, env);
    }
    
    private JPCEntity getEntity() {
        return (JPCEntity) getEntityImpl();
    }
}
