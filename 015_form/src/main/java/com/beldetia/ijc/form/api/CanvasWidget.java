/*
 * Describes a canvas widget. It has an optional id field reference and four free-form strings:
 * config, event handler, script and title. getFields lists the id field ahead of the inherited
 * tooltip field.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public final class CanvasWidget extends AbstractWidget {

    /**
     * Optional. The setter accepts null, which getFields then drops.
     */
    private FieldReference idField;

    /**
     * The four string properties are stored as given, with no checks.
     */
    private String config;

    private String eventHandler;

    private String script;

    private String title;

    public CanvasWidget() {
        super(WidgetTypeId.CANVAS_WIDGET.getTypeId());
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // The id field comes first, as the reader takes the first bound field for it, then the
        // superclass fields (tooltip). Null is removed because the id field may be unset, and
        // ImmutableList.copyOf rejects null.
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet();
        fields.add(idField);
        fields.addAll(super.getFields());
        fields.remove(null);
        return ImmutableList.copyOf(fields);
    }

    public FieldReference getIdField() {
        return idField;
    }

    public void setIdField(FieldReference idField) {
        this.idField = idField;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(String eventHandler) {
        this.eventHandler = eventHandler;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity shortcut skips the field comparisons when both references are the same
        // object.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CanvasWidget other = (CanvasWidget) obj;
        // Equality and hash cover config, eventHandler, script, title and the inherited widget
        // state. idField takes part in neither.
        return super.equals(obj) && Objects.equal(config, other.config)
                && Objects.equal(eventHandler, other.eventHandler)
                && Objects.equal(script, other.script)
                && Objects.equal(title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), config, eventHandler, script, title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("config", config)
                .add("eventHandler", eventHandler)
                .add("script", script)
                .add("title", title)
                .addValue(super.toString())
                .toString();
    }
}
