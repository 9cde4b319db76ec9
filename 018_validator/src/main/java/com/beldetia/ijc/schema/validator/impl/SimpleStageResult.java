package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractElementResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;

import java.util.List;

/**
 * Simple stage result.
 */
public class SimpleStageResult extends AbstractElementResult implements StageResult {

    /**
     * Stored as passed, not copied. SchemaValidator reuses one stage's list in another stage
     * result, so both share it.
     */
    private final List<StepResult> stepResults;

    /**
     * Constructs a StageResult with super class and sets its list of step results.
     * @param type the type of the result (success, warning, etc.)
     * @param message error message in case of non-success stage
     * @param result return value of the stage.
     * @param stepResults a list of non-cancelled executed step outcomes.
     */
    public SimpleStageResult(ElementResult.Type type, String message, Object result, List<StepResult> stepResults) {
        super(type, message, result);
        this.stepResults = stepResults;
    }

    /** {@inheritDoc} */
    @Override
    public List<StepResult> getStepResults() {
        // Returns the same list that was passed in, not a copy.
        return stepResults;
    }

}
