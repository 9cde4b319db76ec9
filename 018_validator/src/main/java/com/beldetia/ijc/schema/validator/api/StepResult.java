package com.beldetia.ijc.schema.validator.api;

import java.util.List;

/**
 * Result of a step that logically 
 * consists of sequentially executed {@link CheckResult check}(s).
 * 
 */
public interface StepResult extends ElementResult
{
    /**
     * Result consists of the sequentially executed check results.
     * If there is only one check with a non-critical failure or
     * the entire downloading has disruptive exception
     * and the step throws exceptions, these cases are treated as 
     * a step with only one check.
     * 
     * @return Check results of this step result.
     */
    List<CheckResult> getCheckResults();
}
