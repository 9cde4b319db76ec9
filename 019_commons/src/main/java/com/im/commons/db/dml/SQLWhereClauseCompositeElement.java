/*
 * Renders a tree of WHERE conditions. Each part is rendered separately, empty results are dropped,
 * and the rest are wrapped and joined with the AND or OR keyword.
 */
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by AND or OR. Empty parts are left out; more than one part is put in
 * parentheses.
 */
public final class SQLWhereClauseCompositeElement implements SQLWhereClauseElement {

    /** How the parts are joined. */
    public enum Type {
        AND, OR
    }

    private final Type type;
    private final List<SQLWhereClauseElement> elements = new ArrayList<>();

    public SQLWhereClauseCompositeElement(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void add(SQLWhereClauseElement element) {
        elements.add(element);
    }

    /** A composite with this one's parts, which are then removed from this one. */
    SQLWhereClauseCompositeElement copyAndClear() {
        // Used when an OR is added, so that the conditions added so far move together into one
        // nested group.
        SQLWhereClauseCompositeElement copy = new SQLWhereClauseCompositeElement(type);
        copy.elements.addAll(elements);
        elements.clear();
        return copy;
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        List<String> parts = new ArrayList<>();
        for (SQLWhereClauseElement e : elements) {
            StringBuilder sb = new StringBuilder();
            e.appendTo(sb, encoder);
            // Skipping empty parts keeps NONE and empty composites from leaving () or a dangling
            // keyword.
            if (sb.length() > 0) {
                parts.add(sb.toString());
            }
        }
        if (parts.size() == 1) {
            buf.append(parts.get(0));
        } else if (!parts.isEmpty()) {
            // Each part is parenthesized so nested operators keep their precedence; parts a and b
            // joined with OR give (a) OR (b), while a single part is written bare.
            buf.append('(').append(String.join(") " + type + " (", parts)).append(')');
        }
    }
}
