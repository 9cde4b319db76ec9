/*
 * Names the comparisons a condition can use; the enum holds no comparison logic itself.
 */
package com.im.ijc.cf.api;

/**
 * Comparison of a field value with the operand values of a conditional formatting expression.
 * Stored by constant name.
 */
public enum CFOperator {
    EQUALS,
    NOT_EQUALS,
    LESS_THAN,
    LESS_OR_EQUALS,
    GREATER_THAN,
    GREATER_OR_EQUALS,
    BETWEEN,
    CONTAINS
}
