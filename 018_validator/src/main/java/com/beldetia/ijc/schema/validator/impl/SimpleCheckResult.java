package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractElementResult;
import com.beldetia.ijc.schema.validator.api.CheckResult;
import com.beldetia.ijc.schema.validator.api.ElementResult;

/**
 * Simple check result.
 */
public class SimpleCheckResult extends AbstractElementResult implements CheckResult {

    /**
     * Constructs a ChecktResult with super class.
     * @param type the type of the result (success, warning, etc.)
     * @param message error message in case of non-success check
     * @param result return value of the check.
     */
    public SimpleCheckResult(ElementResult.Type type, String message, Object result) {
        // Type, message and value are all held by the base class; this adds nothing of its own.
        super(type, message, result);
    }

}
