/*
 * Describes how a chemical terms field is added over existing columns of a JCC entity. Its options
 * object accepts no column and supports none. It adds the chemical terms capability to those
 * inherited from the base type. Fields it creates are built by JCCFieldChemicalTerms from the
 * field DTO. Building operations through createOperations is not supported and throws.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldAbstractNT;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class JCCExistingCTFieldNT extends DBExistingFieldAbstractNT<FieldInfo> {

    public JCCExistingCTFieldNT(DBFieldsContainer dBFieldsContainer, String fieldType, String[] colTypes) {
        super(dBFieldsContainer, fieldType, colTypes);
    }

    @Override
    protected String createOperations(List ops) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected JCCExistingCTFieldNTO createOptions() {
        // The default name is a localized string, and the options get this type's field type and
        // column types.
        String defaultName = NbBundle.getMessage(JCCExistingCTFieldNT.class, "NAME_newField");
        JCCExistingCTFieldNTO opts = new JCCExistingCTFieldNTO(getFieldsContainer(), defaultName, getType(), getColumnTypes());
        return opts;
    }
    
    @Override
    public List<Class> getCapabilityTypes() {
        // The chemical terms capability is added to the list that the base class returns.
        List<Class> caps = super.getCapabilityTypes();
        caps.add(DFFieldChemicalTermsCapability.class);
        return caps;
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env){
        // The cast requires the container's entity to be a JCCEntity; anything else throws
        // ClassCastException.
        JCCEntity entity = getEntity();
        return JCCFieldChemicalTerms.create(entity, dto, env);
    }

    /* Convenience methods
    -------------------------------------------------------------------------*/
    /**
     * @return typed reference to the entity we operate upon
     */
    private JCCEntity getEntity() {
        return (JCCEntity) getEntityImpl();
    }
}
