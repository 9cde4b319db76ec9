package com.beldetia.ijc.schema.validator.api;

/**
 * Listener object on the changes of steps.
 * 
 */
public interface StepChangeListener 
{
    /**
     * Signal that a step started or finished its logic.
     * 
     * @param step The step which started or finished logic.
     * @param started {@code true}: started, {@code false}: finished.
     */
    void onChange(Step<?> step, boolean started);
}
