package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.schema.validator.api.CheckResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.SchemaChangeListener;
import com.beldetia.ijc.schema.validator.api.Stage;
import com.beldetia.ijc.schema.validator.api.StageChangeListener;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepChangeListener;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema validator that executes all the stages and steps with
 * appropriate initialization, applies cancellation exit condition, and
 * notifies listeners about stage change events.
 */
public class SchemaValidator {

    /** IJS file to validate. */
    private final File ijsFile;
    /** If true, the validator iterates through all the schemas contained in the DB. */
    private final boolean validateAllSchemas;
    /** Setup stages to be executed. */
    private final List<Stage<?>> setupStages;
    /** Validation stages to be executed. */
    private final List<Stage<?>> validationStages;
    /** Listener on schema change. */
    private SchemaChangeListener schemaChange;
    /** Listener on stage change. */
    private StageChangeListener stageChange;
    /** Listener on step change. */
    private StepChangeListener stepChange;

    /**
     * Cancellation flag.
     */
    private volatile boolean cancelled = false;
    /**
     * Last executed stage to be cancelled if necessary.
     */
    private volatile Stage lastStage = null;
    /**
     * Worst validation result.
     */
    private volatile ElementResult.Type validationResult = null;
    /**
     * Statistics about how many time a given type occurred at check level.
     */
    private volatile Map<ElementResult.Type, Integer> checkStatistics = new HashMap<>();

    /**
     * Stage lists are built once here. addStage later appends to the same validation list, so
     * custom stages run after the built-in ones.
     */
    public SchemaValidator(File ijsFile, boolean warnAboutUnusedItems, boolean validateAllSchemas) {
        this.ijsFile = ijsFile;
        this.validateAllSchemas = validateAllSchemas;
        setupStages = getSetupStages();
        validationStages = getValidationStages(warnAboutUnusedItems);
    }

    /**
     * Order matters: the first setup stage receives the IJS file, and each later one receives the
     * previous stage's result value.
     */
    private static List<Stage<?>> getSetupStages() {
        List<Stage<?>> ret = new ArrayList<>();
        ret.add(new IJSFileStage("IJS file validation"));
        ret.add(new DBConnectionStage("Database connection validation"));
        ret.add(new DBTablesStage("DB tables validation"));
        return ret;
    }

    /**
     * The first validation stage receives the setup result value, and each later one receives its
     * predecessor's value.
     */
    private static List<Stage<?>> getValidationStages(boolean warnAboutUnusedItems) {
        List<Stage<?>> ret = new ArrayList<>();
        ret.add(new XMLMetadataStage("XML metadata validation"));
        ret.add(new SchemaIntegrityStage("Schema integrity validation"));
        ret.add(new UnusedItemsStage("Unused items search", warnAboutUnusedItems));
        ret.add(new CustomizationStage("Customization validation"));
        return ret;
    }

    /**
     * Necessary to include possibly custom stages.
     * @param stage the stage to be appended at the end of validation stages.
     * @return the current instance.
     */
    public SchemaValidator addStage(Stage<?> stage) {
        validationStages.add(stage);
        return this;
    }

    /**
     * @return total number of steps (setup + validation).
     */
    public int totalStepCount() {
        return setupStepCount() + validationStepCount();
    }

    /**
     * @return number of setup steps.
     */
    public int setupStepCount() {
        return countSteps(setupStages);
    }

    /**
     * @return number of validation steps.
     */
    public int validationStepCount() {
        return countSteps(validationStages);
    }

    private static int countSteps(List<Stage<?>> stages) {
        int count = 0;
        for (Stage<?> stage : stages) {
            // Counts every step a stage declares, whether or not it ends up running.
            count += stage.getSteps().size();
        }
        return count;
    }

    public SchemaValidator onSchemaChange(SchemaChangeListener listener) {
        schemaChange = listener;
        return this;
    }

    public SchemaValidator onStageChange(StageChangeListener listener) {
        stageChange = listener;
        return this;
    }

    public SchemaValidator onStepChange(StepChangeListener listener) {
        stepChange = listener;
        return this;
    }

    public void cancel() {
        // The flag is only read between stages, so the running stage is also cancelled directly.
        cancelled = true;
        if (lastStage != null) {
            lastStage.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Executes all stages. If the input file contains critical failure, then it returns immediately.
     * It also stops if it has been cancelled.
     */
    public ElementResult.Type execute() {
        // Reset to the best value, because runStages only ever raises it.
        validationResult = ElementResult.Type.SUCCESS;
        StageResult result = runStages(setupStages, ijsFile, null);
        // First checks
        if (!canContinue(result.getType())) {
            // Setup hit a critical failure, threw an exception or was cancelled, so no validation
            // stage runs.
            return validationResult;
        }
        // Normal checks
        if (validateAllSchemas) {
            // Duplicate the stages and execute them for all the schemas of the current DB.
            // We must extract the DB platform from the setup result
            List<?> params = (List<?>) result.getValue();
            // The setup result value must be a list whose second element is the DatabasePlatform.
            DatabasePlatform platform = (DatabasePlatform) params.get(1);
            // Start iterating through all the schemas
            List<SchemaInfo> schemas = getSchemas(platform);
            int index = 1;
            int total = schemas.size();
            for (SchemaInfo schema : schemas) {
                // The schema listener must be registered before execute because it is called
                // without a null check. The index is 1-based, so the third of five schemas reports
                // 3 and 5.
                schemaChange.onChange(schema, true, index, total);
                // The integrity stage of the previous schema closed the data source; reopen it.
                reopen(platform);
                // Create a customized IJS info object containing the given schema id
                // (which already contains the right platform imported)
                List<Object> customValue = List.of(schema.getId(), platform);
                StageResult customResult = new SimpleStageResult(
                        result.getType(), result.getMessage(), customValue, result.getStepResults());
                List<Stage<?>> stages = new ArrayList<>();
                for (Stage<?> stage : validationStages) {
                    // Fresh copies per schema, so no stage state carries over from the previous
                    // schema.
                    stages.add(stage.duplicate());
                }
                StageResult valResult = runStages(stages, null, customResult);
                schemaChange.onChange(schema, false, index, total);
                index++;
                if (!canContinue(valResult.getType())) {
                    // A critical result or a cancellation in one schema also skips all remaining
                    // schemas.
                    return validationResult;
                }
            }
        } else {
            // Execute the validation stages with the setup result as input.
            runStages(validationStages, null, result);
        }
        return validationResult;
    }

    private static void reopen(DatabasePlatform platform) {
        if (platform.getDataSource() instanceof BaseDataSource bds) {
            try {
                bds.start();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static List<SchemaInfo> getSchemas(DatabasePlatform platform) {
        IjcMetadataDao ijcMetadataDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        Map<String, IjcSchemaDto> schemas = ijcMetadataDao.getAllSchemas();
        List<SchemaInfo> ret = new ArrayList<>();
        for (IjcSchemaDto dto : schemas.values()) {
            String xml = dto.getData();
            // Entries whose XML unmarshalls to null are left out.
            SchemaInfo schema = (SchemaInfo) InfoUtils.unmarshall(xml, SchemaInfo.class);
            if (schema != null) {
                ret.add(schema);
            }
        }
        // Sorting by name gives a stable run order, independent of the map's iteration order.
        Collections.sort(ret, (s1, s2) -> s1.getName().compareTo(s2.getName()));
        return ret;
    }

    private StageResult runStages(List<Stage<?>> stages, Object input, StageResult result) {
        for (Stage stage : stages) {
            if (result != null) {
                // Once a result exists, each stage gets the previous result's value. The input
                // argument is used only while result is null.
                input = result.getValue();
            }
            stage.setInput(input);
            stage.onStepChange(stepChange);
            // The stage listener must be registered before execute because it is called without a
            // null check.
            stageChange.onChange(stage, true);
            // Set before getResult so that a cancel() arriving in the meantime reaches this stage.
            lastStage = stage;
            result = (StageResult) stage.getResult();
            stageChange.onChange(stage, false);
            ElementResult.Type type = result.getType();
            // Update overall validation result
            if (type.ordinal() > validationResult.ordinal()) {
                validationResult = type;
            }
            // Update check statistics for each stage separately
            collectCheckStatistics(result.getStepResults());
            // The stage that stops the loop is the one whose result is returned.
            if (!canContinue(type)) {
                break;
            }
        }
        // With an empty stage list, the incoming result is returned unchanged.
        return result;
    }

    private boolean canContinue(ElementResult.Type type) {
        // These two types stop execution even when nothing was cancelled.
        if (type == ElementResult.Type.CRITICAL_FAILURE || type == ElementResult.Type.EXCEPTION) {
            return false;
        }
        return !cancelled;
    }

    public ElementResult.Type getValidationResult() {
        return validationResult;
    }

    public Map<ElementResult.Type, Integer> getCheckStatistics() {
        // Returns the live map, which counts every check across all stages and schemas of a run.
        return checkStatistics;
    }

    private void collectCheckStatistics(List<StepResult> stepResults) {
        for (StepResult stepResult : stepResults) {
            for (CheckResult checkResult : stepResult.getCheckResults()) {
                ElementResult.Type type = checkResult.getType();
                Integer count = checkStatistics.get(type);
                // The first occurrence of a type starts its count at 1.
                count = count == null ? 1 : count + 1;
                checkStatistics.put(type, count);
            }
        }
    }
}
