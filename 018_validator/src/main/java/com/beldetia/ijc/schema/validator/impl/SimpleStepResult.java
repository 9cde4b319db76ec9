package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractElementResult;
import com.beldetia.ijc.schema.validator.api.CheckResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StepResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple step result.
 */
public class SimpleStepResult extends AbstractElementResult implements StepResult {

    /** A simple logger using the system logging handler. */
    private static final Logger LOG = Logger.getLogger(SimpleStepResult.class.getName());
    /** Check results belonging to the step. */
    private final List<CheckResult> checkResults = new ArrayList<>();

    /**
     * Constructor with type, message and result.
     * @param type the type of the result (success, warning, etc.)
     * @param message error message in case of non-success check
     * @param result return value of the step.
     */
    public SimpleStepResult(ElementResult.Type type, String message, Object result) {
        // Each step contributes exactly one check that mirrors its own type, message and value.
        // With no other additions, check statistics therefore count one per step.
        super(type, message, result);
        // Add self as check result, one check per step
        checkResults.add(new SimpleCheckResult(type, message, result));
    }

    /** {@inheritDoc} */
    @Override
    public List<CheckResult> getCheckResults() {
        // This is the live, mutable list, so callers may append further checks.
        return checkResults;
    }

    /*------------------------------------------------------------------------*
     * Utility methods
     *------------------------------------------------------------------------*/

    /**
     * @param msg the success message.
     * @return a step result with SUCCESS type and given message.
     */
    public static StepResult successResult(String msg, Object result) {
        // The value is passed on to the next stage as its input.
        return new SimpleStepResult(ElementResult.Type.SUCCESS, msg, result);
    }

    /**
     * @param msg the warning message.
     * @return a step result with WARNING type and given message.
     */
    public static StepResult warningResult(String msg, Object result) {
        return new SimpleStepResult(ElementResult.Type.WARNING, msg, result);
    }

    /**
     * @param msg the failure message.
     * @return a step result with FAILURE type and given message.
     */
    public static StepResult failResult(String msg, Object result) {
        return new SimpleStepResult(ElementResult.Type.FAILURE, msg, result);
    }

    /**
     * @param msg the message prefix
     * @param ex the original exception.
     * @return a step result with FAILURE type and given message.
     */
    public static StepResult failResult(String msg, Exception ex, Object result) {
        // Make the logger log the stacktrace
        msg += ": ";
        // Logs at INFO with the full stack trace. The message already ends in ": ".
        LOG.log(Level.INFO, msg, ex);
        // For example, prefix "Cannot read" with exception message "timeout" gives "Cannot read:
        // timeout". A null exception message gives "Cannot read: null".
        return new SimpleStepResult(ElementResult.Type.FAILURE, msg + ex.getMessage(), result);
    }

}
