/*
 * Roles an original field can take in a pivot entity definition.
 */
package com.beldetia.dif.pivot.api.dto;

/**
 * The role of an original field in a pivot entity.
 */
public enum PivotFieldType {
    ROW, COLUMN, VALUE, EXTRA_VALUE
}
