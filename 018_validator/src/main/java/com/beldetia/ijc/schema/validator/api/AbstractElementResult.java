/*
 * Stores a type, message and value given once at construction and returns them unchanged through
 * the ElementResult getters, serving as the storage for the stage and step exception results.
 */
package com.beldetia.ijc.schema.validator.api;

/**
 * Simple implementation of {@link ElementResult}.
 * 
 */
public abstract class AbstractElementResult implements ElementResult
{
    private final Type type;

    private final String message;

    /**
     * Exposed by getValue; the exception results put the wrapped exception here.
     */
    private final Object result;

    public AbstractElementResult(Type type, String message, Object result)
    {
        this.type = type;
        this.message = message;
        this.result = result;
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public Object getValue()
    {
        return result;
    }
}
