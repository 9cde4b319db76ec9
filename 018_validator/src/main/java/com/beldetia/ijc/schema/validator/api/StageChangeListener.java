package com.beldetia.ijc.schema.validator.api;

/**
 * Listener object on the changes of stages.
 * 
 */
public interface StageChangeListener 
{
    /**
     * Signal that a stage started or finished its logic.
     * 
     * @param stage The stage which started or finished logic.
     * @param started {@code true}: started, {@code false}: finished.
     */
    void onChange(Stage<?> stage, boolean started);
}
