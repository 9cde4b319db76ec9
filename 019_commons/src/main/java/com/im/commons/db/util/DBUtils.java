/*
 * Static helpers for SQL text that keep no state. They unquote single-quoted literals and remove
 * parentheses that wrap a whole expression. They also join items with a separator and turn a
 * SQLException into a Spring DataAccessException.
 */
package com.im.commons.db.util;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.support.SQLExceptionTranslator;

/**
 * SQL text helpers.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * Removes one pair of enclosing single quotes and undoes the doubling of quotes inside, e.g.
     * {@code 'it''s'} gives {@code it's}. Other text is returned as it is.
     */
    public static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        // The length check keeps a lone quote from counting as both ends; e.g. 'a is returned
        // unchanged.
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    /** Removes all pairs of enclosing parentheses, e.g. {@code (('a'))} gives {@code 'a'}. */
    public static String stripParenthesis(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // Each pass peels one layer, e.g. ((1)) becomes (1) and then 1. enclosing stops the loop
        // at (a)+(b), whose outer ends don't pair.
        while (v.length() >= 2 && v.startsWith("(") && v.endsWith(")") && enclosing(v)) {
            v = v.substring(1, v.length() - 1).trim();
        }
        return v;
    }

    /** Whether the first parenthesis closes at the last character, as in {@code (a)}, not {@code (a)+(b)}. */
    private static boolean enclosing(String v) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Quotes toggle a flag, so parentheses inside literals, as in ('('), are not counted;
            // a doubled quote toggles twice and stays inside.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
                // Depth back to zero before the last character means the first group closed early,
                // e.g. at index 2 of (a)+(b).
                if (depth == 0 && i < v.length() - 1) {
                    return false;
                }
            }
        }
        // Unbalanced text such as ((a) ends at depth 1 and gives false.
        return depth == 0;
    }

    public static String join(Iterable<? extends CharSequence> items, String separator) {
        StringBuilder sb = new StringBuilder();
        join(sb, items, separator);
        return sb.toString();
    }

    public static String join(CharSequence[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    public static void join(StringBuilder sb, CharSequence[] items, String separator) {
        join(sb, Arrays.asList(items), separator);
    }

    public static void join(StringBuilder sb, Iterable<? extends CharSequence> items, String separator) {
        Iterator<? extends CharSequence> it = items.iterator();
        // The separator goes only between items; an empty iterable appends nothing.
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
    }

    /**
     * The Spring exception for a failed SQL task; an uncategorized one when the translator has
     * none.
     */
    public static DataAccessException translate(SQLExceptionTranslator translator, String task, String sql, SQLException ex) {
        // A null translator and a null translation both fall back to UncategorizedSQLException, so
        // the result is never null.
        DataAccessException dae = translator == null ? null : translator.translate(task, sql, ex);
        return dae != null ? dae : new UncategorizedSQLException(task, sql, ex);
    }
}
