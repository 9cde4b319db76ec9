/*
 * Single-method interface that hands one value to its receiver, so a lambda can implement it.
 */
package com.im.commons;

/**
 * Receives one value.
 */
public interface Callback<T> {

    void apply(T input);
}
