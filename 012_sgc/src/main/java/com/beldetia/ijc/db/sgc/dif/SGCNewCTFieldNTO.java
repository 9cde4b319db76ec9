/*
 * Options model for creating a calculated field, which holds a formula and a result type. When the
 * type changes, the column's native type definitions are reset to match it. Any change to the
 * formula or the type reruns the status check. Once the base checks pass, its callback restarts an
 * asynchronous formula validator. That validator writes the error message and validity back into
 * this model. isValid waits for the most recent validation before it answers.
 */
package com.beldetia.ijc.db.sgc.dif;

import beldetia.jchem.db.TableType;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.util.DifDBUtils;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.im.commons.Callback;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.Task;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.CTFieldType;
import com.im.df.util.CTValidatorRunner;

import java.util.List;

/**
 * New Calculated Field create options model.
 */
public class SGCNewCTFieldNTO extends DBNewFieldNTO implements DFNewTypeWellKnownOptions.NewCTField{

    /**
     * Defaults to INTEGER, which the constructor uses to set up the initial column types.
     */
    private CTFieldType type = CTFieldType.INTEGER;

    /**
     * Starts empty rather than null, so the equals check in setFormula works on the first change.
     */
    private String formula = "";

    /**
     * Created once per instance and restarted for each new formula or type, never replaced.
     */
    private final OptionsValidator validator;

    public SGCNewCTFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String ntType) {
        super(fieldsContainer, defaultName, ntType);
        final StructureEntityCapability cap = DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        // The validator must exist before updateStatus runs, because its callback can call
        // validateLocally.
        this.validator  = new OptionsValidator(TableType.MOLECULES.getLegacyCode(), cap);
        updateColumnInfo();
        updateStatus();
    }

    /**
     * Declared as an inner class so that results can be written straight into the enclosing model.
     */
    private final  class OptionsValidator extends CTValidatorRunner {
        private OptionsValidator(int jchemTableType, StructureEntityCapability entity) {
            super(jchemTableType, entity);
        }

        protected void setResult(String errorMessage) {
            SGCNewCTFieldNTO.this.setErrorMessage(errorMessage);
            // The model counts as valid exactly when the validator reports no error message.
            SGCNewCTFieldNTO.this.setValid(errorMessage == null);
        }
    }

    /**
     * Valid once the formula check started last has reported.
     */
    @Override
    public boolean isValid() {
        // Blocks the calling thread until the latest validation task finishes. A failed task is
        // rethrown as an unchecked exception.
        Futures.getUnchecked(validator.getTask());
        return super.isValid();
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String newFormula) {
        // Setting an equal formula does nothing, so no validation or event is triggered.
        if (!formula.equals(newFormula)) {
            final String oldFormula = formula;
            this.formula = newFormula;
            updateStatus();
            // Fired after validation has been restarted, so listeners may see the new formula
            // while the result is still pending.
            firePropertyChange("formula", oldFormula, newFormula);
        }
    }
    
    /**
     * Final because the constructor calls it.
     */
    protected final void updateStatus() {
        super.updateStatus(new Callback<Pair<Boolean, String>>() {
            @Override
            public void apply(Pair<Boolean, String> input) {
                // The first element carries the base status check. The formula is validated only
                // when that check passed.
                if (input.first) {
                    validateLocally();
                }
            }

        });
    }

    private Optional<Task> validateLocally() {
        // Validation receives the formula together with the Java class of the current result type.
        validator.restartWithNewPrarams(formula, type.getClassForType());
        return Optional.of(validator.getTask());
    }

    public void setFormulaSync(String formula) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<GenericColumnType> getSupportedGenericTypes() {
        return CTFieldType.SUPPORTED_TYPES;
    }

    public void setGenericType(GenericColumnType genericType) {
        // Converts the generic column type into the matching calculated-field type. Nothing
        // happens when that type is unchanged.
        CTFieldType newType = CTFieldType.findByGenericType(genericType);
        if (this.type != newType) {
            final CTFieldType oldType = this.type;
            type = newType;
            // Column types are reset before the status check, so validation runs against the new
            // type.
            updateColumnInfo();
            updateStatus();
            // The event reports generic column types, not the calculated-field types.
            firePropertyChange("genericType", oldType.getGenericType(), newType.getGenericType());
        }
    }

    public void setGenericTypeSync(GenericColumnType type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public GenericColumnType getGenericType() {
        return type.getGenericType();
    }

    public CTFieldType getType() {
        return type;
    }
    
    private void updateColumnInfo() {
        // Index 0 of the default length-and-scale pair is the length and index 1 is the scale.
        // Only the first column and the first entry of the result are used.
        List<DBDatabaseInfo.NativeType[]> nativeTypes = DifDBUtils.findNativeTypesForColumns((DBFieldsContainer) getParentContainer(),
                this.type.getDefaultColumnTypes(),
                this.type.getDefaultLengthAndScale()[0],
                this.type.getDefaultLengthAndScale()[1]);
        ((DBNewFieldNTO.DBColumnInfoImpl) getColumns()[0]).setAllNativeTypeDefinitions(nativeTypes.get(0));
    }
}
