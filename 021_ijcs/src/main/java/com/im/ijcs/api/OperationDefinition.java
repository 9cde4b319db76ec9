/*
 * Represents one schema step as an immutable value: a kind, an ID made at construction, a
 * read-only ordered parameter map and an optional action. Only code in this package can build one;
 * consumers read parameters by name through an unchecked typed getter and run the action when
 * there is one.
 */
package com.im.ijcs.api;

import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One step of a schema change (create a table, a sequence, an index, a column; add, promote,
 * update or remove entity and field metadata). Built by {@link OperationDefinitionFactory} and
 * carried out in order by the schema that applies them; a later step names an earlier one by its
 * {@link #getID() ID}.
 */
public final class OperationDefinition {

    /**
     * What the step does.
     */
    public enum Kind {
        CREATE_TABLE, ADD_SEQUENCE, DROP_SEQUENCE, ADD_INDEX, ADD_COLUMN, DROP_COLUMN,
        ADD_ENTITY, PROMOTE_ENTITY, UPDATE_ENTITY, ADD_FIELD, PROMOTE_FIELD, UPDATE_FIELD, REMOVE_FIELD
    }

    /**
     * A fresh GUID per instance, so two steps with equal kind and parameters still have distinct
     * IDs.
     */
    private final String id = Utils.createGuid();
    private final Kind kind;
    private final Map<String, Object> params;
    private final Consumer<DFFeedback> action;

    OperationDefinition(Kind kind, Map<String, Object> params, Consumer<DFFeedback> action) {
        this.kind = kind;
        // Copied into an insertion-ordered map and wrapped read-only, so later changes to the
        // caller's map don't reach the step, and toString lists the parameters in the order given.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        this.action = action;
    }

    public String getID() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * A parameter of the step by name (see the factory method that built it), or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        // Unchecked: asking for the wrong type fails with ClassCastException where the caller uses
        // the result, not here.
        return (T) params.get(name);
    }

    /**
     * The work of a step that runs code rather than stating SQL (an index made by a cartridge),
     * or null.
     */
    public Consumer<DFFeedback> getAction() {
        return action;
    }

    @Override
    public String toString() {
        return kind + params.toString();
    }
}
