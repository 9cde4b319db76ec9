/*
 * Static helpers only, with no instances; foldl threads an accumulator through an Iterable.
 */
package com.im.commons;

import java.util.function.BiFunction;

/**
 * Small functional helpers.
 */
public final class Functional {

    private Functional() {
    }

    /** Left fold: applies {@code f} to the accumulator and each element in iteration order. */
    public static <A, T> A foldl(BiFunction<? super A, ? super T, ? extends A> f, A initial, Iterable<? extends T> items) {
        A accu = initial;
        for (T item : items) {
            accu = f.apply(accu, item);
        }
        // An empty iterable returns initial unchanged.
        return accu;
    }
}
