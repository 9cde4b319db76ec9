/*
 * SQL pieces are written against a SymbolProvider, which supplies column references and parameter
 * placeholders while the fragment is built.
 */
package com.beldetia.dif.query.spi;

import com.im.commons.db.dml.TableColumn;

/**
 * A piece of SQL of a statement.
 */
public interface FragmentSource {

    String createFragment(SymbolProvider stmt);

    /**
     * An ORDER BY item: plain sort columns, or a fragment of its own when there are none.
     */
    interface Sort extends FragmentSource {

        Iterable<TableColumn> getSortByColumns();

        String createSelectFragment(SymbolProvider stmt, TableColumn column);
    }
}
