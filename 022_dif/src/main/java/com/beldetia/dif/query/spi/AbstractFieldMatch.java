/*
 * Base for field conditions: it holds the field, the parameter SQL types that subclasses declare,
 * and a preferred fetch size. prepare runs defineParameters, and resolveValue later reads the
 * declared types, so prepare must run before the fragment is made.
 */
package com.beldetia.dif.query.spi;

import com.im.df.api.ddl.DFField;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the conditions on one field. The statement hands in the field ({@link #setField}) and
 * asks for the parameters ({@link #defineParameters}) before the fragment.
 */
public abstract class AbstractFieldMatch implements SelectAppender.FieldMatch {

    private volatile DFField field;
    /**
     * Keyed by parameter index; declaring an index again replaces its type.
     */
    private final Map<Integer, Integer> parameterTypes = new TreeMap<>();
    /**
     * 0 unless a subclass sets it.
     */
    private volatile int preferredFetchSize;

    public void setField(DFField field) {
        this.field = field;
    }

    public DFField getField() {
        return field;
    }

    /**
     * Declares the parameters of the fragment; the base declares none.
     */
    protected void defineParameters(SQLSelectStatement stmt) {
    }

    /**
     * Declares parameter {@code index} with its SQL type.
     */
    protected void defineParameter(int index, int sqlType) {
        parameterTypes.put(index, sqlType);
    }

    /**
     * The placeholder of parameter {@code index}, bound to the value.
     */
    protected String resolveValue(SymbolProvider stmt, Object value, int index, int sqlType) {
        Integer declared = parameterTypes.get(index);
        // A declared type wins over the caller's: after defineParameter(1, Types.VARCHAR),
        // resolveValue(stmt, 5, 1, Types.INTEGER) binds 5 as VARCHAR.
        return stmt.addParameter(value, declared != null ? declared : sqlType);
    }

    protected String getFieldRef(SymbolProvider stmt) {
        return stmt.getFieldRef(field);
    }

    public int getPreferredFetchSize() {
        return preferredFetchSize;
    }

    protected void setPreferredFetchSize(int fetchSize) {
        this.preferredFetchSize = fetchSize;
    }

    /**
     * Lets the statement ask for the parameters.
     */
    public void prepare(SQLSelectStatement stmt) {
        defineParameters(stmt);
    }
}
