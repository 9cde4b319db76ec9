/*
 * Options for creating a calculated URL field that has no database column. createItem builds an
 * MField from the value class and field type of the MURLFieldNT, attaches a small in-place calc
 * capability, fills it with the template taken from the options registered on the new type, and
 * adds the field to the container. The column and default-value operations of the option interface
 * are not supported here, while the template, MIME type and required setting are simply stored.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFInsertOptions;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.Calculable;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;

public final class MURLFieldNTO extends MNewTypeOptions<DFField, DFEntity> implements DFNewTypeWellKnownOptions.NewDynamicURLField {

    /**
     * Stored and returned only; createItem does not pass it to the field.
     */
    private String mimeType;
    private CalcTemplate calcTemplate;
    /**
     * Stored and returned only; createItem does not read it.
     */
    private DFField.Required required;

    @Override
    public DFField createItem() {
        DFEntity ent = getParent();
        // The new type must be an MURLFieldNT for the cast, and it supplies both the value class
        // and the container.
        MURLFieldNT nt = (MURLFieldNT) getNewType();
        MField field = MField.createField(ent, Utils.createGuid(), getNewDFItemName(), false, false, nt.getValueClass(), nt.getFieldType());

        // The capability holds the template in its own field; setCalcTemplate ignores the
        // environment and fires no event.
        DFFieldCalcCapability cap = new DFFieldCalcCapability() {
            private Calculable template;

            public Calculable getCalcTemplate() {
                return template;
            }

            @Override
            public void setCalcTemplate(Calculable template, DFEnvironmentRW env) {
                this.template = template;
            }

        };
        // The template is read through the options object registered on the new type, cast to
        // MURLFieldNTO; if no template was set, null is stored.
        cap.setCalcTemplate(((MURLFieldNTO)nt.getOptions()).getCalcTemplate(), null);
        field.addCapability(cap);
        // The field joins the container only after its capability is attached.
        nt.getContainer().add(field);
        return field;
    }

    //<editor-fold defaultstate="collapsed" desc="--- getters ---">
    public CalcTemplate getCalcTemplate() {
        return calcTemplate;
    }

    public void setCalcTemplate(CalcTemplate calcTemplate) {
        this.calcTemplate = calcTemplate;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * createItem attaches no database column, and the column and default-value accessors here
     * throw UnsupportedOperationException, so callers must not configure them for this option
     * type.
     */
    public DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setColumnBaseName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DefaultValue getDefaultValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultValue(DefaultValue defaultValue) {
        throw new UnsupportedOperationException("Not supported yet.");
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
    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="--- SUPP OPS ---">
    public DFDataConvertor getConvertor() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DFInsertOptions createInsertOptions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    //</editor-fold>


}
