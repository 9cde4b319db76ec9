package com.beldetia.ijc.schema.validator.api;

/**
 * Result of an element or a check.
 * 
 */
public interface ElementResult
{
    /**
     * Type of results.
     * 
     */
    public enum Type
    {
        /**
         * Process went well, typically represented with green result.
         */
        SUCCESS,
        /**
         * Process succeeded with a warning, typically represented with yellow result.
         */
        WARNING,
        /**
         * Process succeeded but the result is unsatisfactory, typically represented with red result.
         */
        FAILURE,
        /**
         * Process failed in an undeterminable way so the result is of course unusable, typically represented with bigger indicator with red result.
         */
        CRITICAL_FAILURE,
        /**
         * A recoverable, or less harmful process is disrupted because of an exception, 
         * typically represented with orange result.
         */
        EXCEPTION;
    }
    
    /**
     * Returns the type of this result.
     * 
     * @return Type of this result.
     */
    Type getType();
    
    /**
     * Returns a human-readable technical message of result to simplify technical decisions.
     * May be null.
     * 
     * @return A human-readable technical message of result to simplify technical decisions.
     */
    String getMessage();
    
    /**
     * Returns a more technical value of result for more complicated reasons (full reason caused by a full matched SMILES, etc.). May be null.
     * 
     * @return The value of this result.
     */
    Object getValue();
}
