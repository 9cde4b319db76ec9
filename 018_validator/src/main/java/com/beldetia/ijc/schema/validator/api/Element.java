package com.beldetia.ijc.schema.validator.api;

/**
 * Element of a validation process.
 * 
 * @param <I> Required input type of this element.
 * @param <O> Produced output type of this element.
 *
 */
public interface Element<I,O>
{
    /**
     * Recommended: Returns a human-readable identifier of this element.
     * 
     * @return Human-readable identifier of this element.
     */
    public String getName();
    
    /**
     * Sets the input of this element.
     * 
     * @param input Input of this element.
     */
    public void setInput(I input);
    
    /**
     * Returns the output of this element based on its logic.
     * 
     * @return The output of this element based on its logic.
     */
    public O getResult();
    
    /**
     * Returns how long it takes to process the logic of this element.
     * 
     * @return Duration of the logic execution of the element.
     */
    public long getDuration();
}
