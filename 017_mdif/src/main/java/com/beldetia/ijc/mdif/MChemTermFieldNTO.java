/*
 * Collects the options for a new chemical terms field and builds that field in createItem. The
 * formula set through setFormula or setFormulaSync is copied into a private capability attached to
 * the new field. The column is typed from the first column info, and the generic type is only
 * stored and read back.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.List;

public class MChemTermFieldNTO extends MStdFieldNTO implements DFNewTypeWellKnownOptions.NewCTField {

    private String formula;

    private GenericColumnType genericType;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    public void setFormulaSync(String formula) {
        setFormula(formula);
    }

    @Override
    public DFField createItem() {
        DFEntity ent = (DFEntity) getParent();
        MChemTermFieldNT nt = (MChemTermFieldNT) getNewType();
        MField field = MField.createField(ent, Utils.createGuid(), getNewDFItemName(), nt.getValueClass(), nt.getFieldType());
        MDBColumn column = new MDBColumn();
        column.setColumnName(columnBaseName, null);
        // Scale, length, JDBC type and native type name are copied from the first column info, so
        // getColumns must return at least one entry before createItem runs.
        DBDatabaseInfo.NativeType def = getColumns()[0].getNativeTypeDefinition();
        column.setScale(def.getScale(), null);
        column.setLength(def.getLength(), null);
        column.setJdbcType(def.getJdbcType());
        column.setNativeType(def.getNativeType());
        field.setDBColumn(column);
        // The field joins the container before its capability is attached, so the container's
        // change event sees a field without the formula capability.
        nt.getContainer().add(field);
        ChemTermFieldCap fieldCap = new ChemTermFieldCap(getFormula());
        field.addCapability(fieldCap);
        return field;
    }

    @Override
    public List<GenericColumnType> getSupportedGenericTypes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setGenericType(GenericColumnType type) {
        this.genericType = type;
    }

    @Override
    public void setGenericTypeSync(GenericColumnType type) {

    }

    @Override
    public GenericColumnType getGenericType() {
        return genericType;
    }

    /**
     * Holds the formula as it was at creation time; later setFormula calls on the options object
     * do not reach it.
     */
    private class ChemTermFieldCap implements DFFieldChemicalTermsCapability {

        private String formula;

        public ChemTermFieldCap(String formula) {
            this.formula = formula;
        }

        @Override
        public String getFormula() {
            return formula;
        }

        @Override
        public void setFormula(String formula, DFEnvironmentRW env) {
            this.formula = formula;
        }
    }
}
