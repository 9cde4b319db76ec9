/*
 * Holds no state, so the constants are compared by identity or switched on.
 */
package com.im.df.api.support;

/**
 * Which rows a query searches: all rows or only the current result.
 */
public enum DFSearchDomain {
    DEFAULT, CURRENT_RESULTS
}
