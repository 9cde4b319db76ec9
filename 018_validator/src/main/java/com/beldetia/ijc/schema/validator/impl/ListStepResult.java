package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.CheckResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StepResult;

import java.util.ArrayList;
import java.util.List;

/**
 * StepResult containing multiple CheckResults.
 */
public class ListStepResult implements StepResult {

    /**
     * getCheckResults hands out this live list, so anything added through it also changes getType
     * and getMessage.
     */
    private final List<CheckResult> checkResults = new ArrayList<>();
    /**
     * This stays null until setValue is called.
     */
    private Object value;

    /**
     * Adds a new CheckResult.
     *
     * @param type Type of the CheckResult.
     * @param msg  Message of the CheckResult.
     */
    public void addResult(ElementResult.Type type, String msg) {
        checkResults.add(new SimpleCheckResult(type, msg, null));
    }

    /**
     * Returns all CheckResults of this StepResult.
     *
     * @return CheckResults of this StepResult.
     */
    @Override
    public List<CheckResult> getCheckResults() {
        return checkResults;
    }

    /**
     * Return the type of the StepResult: the worst type among CheckResults.
     *
     * @return Type of the StepResult.
     */
    @Override
    public ElementResult.Type getType() {
        // This relies on ElementResult.Type declaring its constants from best to worst, so a
        // higher ordinal means a worse result. With no check results, the step counts as a
        // success.
        ElementResult.Type ret = ElementResult.Type.SUCCESS;
        for (CheckResult checkResult : checkResults) {
            ElementResult.Type type = checkResult.getType();
            if (type.ordinal() > ret.ordinal()) {
                ret = type;
            }
        }
        return ret;
    }

    /**
     * Returns all non successful messages of the StepResult.
     *
     * @return Message of the StepResult.
     */
    @Override
    public String getMessage() {
        // Successful checks are left out, so the result is an empty string when every check passed
        // or none was added. Every other check adds one line of its type, a colon and its message,
        // and each line ends in a newline, including the last.
        StringBuilder ret = new StringBuilder();
        for (CheckResult checkResult : checkResults) {
            ElementResult.Type type = checkResult.getType();
            if (type != ElementResult.Type.SUCCESS) {
                String msg = checkResult.getMessage();
                ret.append(type);
                ret.append(": ");
                ret.append(msg);
                ret.append("\n");
            }
        }
        return ret.toString();
    }

    /**
     * Sets the value of the StepResult.
     *
     * @param value Value of the StepResult.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the value of the StepResult.
     *
     * @return Value of the StepResult.
     */
    @Override
    public Object getValue() {
        return value;
    }
}
