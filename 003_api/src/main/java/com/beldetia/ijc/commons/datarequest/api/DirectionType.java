package com.beldetia.ijc.commons.datarequest.api;

/**
 * Enumerates the possible relations between two entities.
 */
public enum DirectionType {
    /**
     * Serialized by constant name through Edge's exposed field, so renaming a constant changes the
     * serialized form.
     */
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY;
}
