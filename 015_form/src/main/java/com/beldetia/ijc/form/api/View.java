package com.beldetia.ijc.form.api;

import com.beldetia.ijc.form.spi.ViewPersister;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.im.commons.util.Utils;
import com.im.ijc.cf.api.CFClassifier;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Base for persisted views; concrete subclasses supply save() in the format load() reads back.
 */
public abstract class View implements WidgetContainer {

    private CFClassifier conditionalFormatting;
    private int version;
    /**
     * Starts empty and is never null, because the setter rejects null.
     */
    private Map<String, String> scriptHooks = Collections.emptyMap();
    private String defaultScriptHooks;

    private String id;

    View(int version) {
        this.version = version;
    }

    public abstract String save() throws IOException;

    /**
     * Sets the conditional formatting object for the view.
     *
     * @param conditionalFormatting
     * @throws NullPointerException if {@code conditionalFormatting} is null
     */
    public void setConditionalFormatting(CFClassifier conditionalFormatting) {
        Preconditions.checkNotNull(conditionalFormatting, "Conditional formatting cannot be null");
        this.conditionalFormatting = conditionalFormatting;
    }

    public final CFClassifier getConditionalFormatting() {
        return conditionalFormatting;
    }

    /**
     * Sets all script hooks.
     *
     * @param scriptHooks
     * @param defaultScript 
     * @throws NullPointerException if {@code scriptHooks} is null
     */
    public void setScriptHooks(Map<String, String> scriptHooks, String defaultScript) {
        Preconditions.checkNotNull(scriptHooks, "Script hooks cannot be null");
        // Stores the caller's map itself, so later changes to that map show up in this view.
        this.scriptHooks = scriptHooks;
        this.defaultScriptHooks = defaultScript;
    }

    public final Map<String, String> getScriptHooks() {
        // ImmutableMap.copyOf rejects null keys or values, so such hooks fail here rather than in
        // the setter.
        return ImmutableMap.copyOf(scriptHooks);
    }

    public final String getDefaultScriptHooks() {
        return defaultScriptHooks;
    }

    /**
     * Sets the version of the view.
     *
     * @param version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Gets the version of the view.
     *
     * @return the version of the view
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the view id.
     * @param id 
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the view id, creating a new GUID if none is set yet.
     * @return view id
     */
    public final String getId() {
        // Created on first read, so the id stays the same on every later call until setId replaces
        // it.
        if (id == null) {
            id = Utils.createGuid();
        }
        return id;
    }

    /**
     * Creates view object from the given content string.
     *
     * @param content
     * @return view object from the given content string
     * @throws IOException if loading view fails
     * @throws IllegalArgumentException if {@code content} is null or empty string
     */
    public static View load(String content) throws IOException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(content), "Content cannot be null or empty string");
        // Which subclass comes back depends on the default persister and the content.
        return ViewPersister.getDefault().load(content);
    }

    /**
     * Copy view object.
     *
     * @return copy of the object
     * @throws IllegalStateException if there is an I/O error
     */
    public final View copy() {
        try {
            // The copy is a save/load round trip, so it holds only what save() writes and shares
            // no state with this view.
            return load(save());
        } catch (IOException ex) {
            // Rethrown unchecked so callers of copy() need not handle IOException.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final View other = (View) obj;
        // Only script hooks and the default script take part in equality; version, id and
        // conditional formatting do not.
        return Objects.equal(scriptHooks, other.scriptHooks)
                && Objects.equal(defaultScriptHooks, other.defaultScriptHooks);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(scriptHooks, defaultScriptHooks);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", version)
                .add("scriptHooks", scriptHooks)
                .add("renderer", defaultScriptHooks)
                .add("conditionalFormatting", conditionalFormatting)
                .toString();
    }

}
