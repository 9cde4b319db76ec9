package com.beldetia.ijc.schema.validator.api;

import java.util.List;

/**
 * Result of a stage that logically 
 * consists of sequentially executed {@link StepResult step}(s).
 * 
 */
public interface StageResult extends ElementResult
{
    /**
     * Result consists of the sequentially executed step results.
     * If there is only one step with a non-critical failure or
     * the entire downloading has disruptive exception
     * and the stage throws exceptions, these cases are treated as 
     * a stage with only one step.
     * 
     * @return Step results of this stage result.
     */
    List<StepResult> getStepResults();
}
