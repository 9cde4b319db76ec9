package com.beldetia.dif.query.spi;

import com.im.df.api.ddl.DFField;

/**
 * Names in the SQL being built: column references and parameter placeholders.
 */
public interface SymbolProvider {

    /**
     * The reference of the field's (first) column, qualified by its table's alias.
     */
    String getFieldRef(DFField field);

    /**
     * Adds a parameter of the statement and returns its placeholder.
     */
    String addParameter(Object value, int sqlType);
}
