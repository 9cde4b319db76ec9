/*
 * Holds two values, either of which may be null, with equality and hash taken over both, printed
 * as (first, second).
 */
package com.im.commons;

import java.util.Objects;

/**
 * Immutable pair of two values.
 */
public final class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments are erased, so any two Pairs holding equal values are equal; null gives
        // false.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
