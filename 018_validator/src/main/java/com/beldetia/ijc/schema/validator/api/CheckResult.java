package com.beldetia.ijc.schema.validator.api;

/**
 * Result of a check.
 * 
 */
public interface CheckResult extends ElementResult
{
    // no methods
}
