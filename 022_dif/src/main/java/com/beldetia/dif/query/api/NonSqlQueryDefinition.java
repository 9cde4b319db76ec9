package com.beldetia.dif.query.api;

/**
 * A query part that is not answered by SQL but by other means (e.g. a structure search engine).
 */
public interface NonSqlQueryDefinition {
}
