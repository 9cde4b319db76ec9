/*
 * Keeps a field's pick list as one of two properties, stored through a FieldBridge: a
 * newline-joined list of fixed values, or a loader script. Every read loads the properties again,
 * and when a script is set it wins over any fixed values. Each setter reads the old value and
 * checks the lock. It then stores its own property while clearing the other, so the setters leave
 * only one of the two stored. Last, it refreshes the pick list and fires a change event.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The values offered for a field: a fixed list, or the result of a loader script. Stored as
 * properties through the field's {@link FieldBridge}.
 */
public class DFFieldPickListCapability implements DFCapability {

    public static final String PROP_VALUES = "pickListValues";
    public static final String PROP_SCRIPT = "pickListScript";
    /**
     * Values are joined with this on write and split on it on read, so a value that contains a
     * newline comes back as two values.
     */
    private static final String SEPARATOR = "\n";

    private final DFField field;
    private final FieldBridge bridge;

    public DFFieldPickListCapability(DFField field, FieldBridge bridge) {
        this.field = field;
        this.bridge = bridge;
    }

    public DFField getField() {
        return field;
    }

    /**
     * The loader script's values when a script is set, else the fixed values.
     */
    public List<?> getValues() {
        Properties props = bridge.load();
        String script = props.getProperty(PROP_SCRIPT);
        if (script != null) {
            // The script's result is returned as it is, and any stored fixed values are ignored.
            return bridge.executeScript(script);
        }
        String values = props.getProperty(PROP_VALUES);
        // Missing or empty fixed values give an empty list, not a list with one empty string.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // The split result is copied into an ArrayList, so callers get a list they can change.
        return new ArrayList<String>(Arrays.asList(values.split(SEPARATOR)));
    }

    public void setValues(List<String> values, DFEnvironmentRW env) {
        // The old value is read before the store, so the event carries what getValues returned
        // before the change; when a script was set, that is the script's output.
        List<?> old = getValues();
        bridge.checkLock(env);
        Properties props = new Properties();
        props.setProperty(PROP_VALUES, String.join(SEPARATOR, values));
        // Clearing PROP_SCRIPT is what makes the new fixed values visible to getValues.
        bridge.store(props, Collections.singleton(PROP_SCRIPT), env);
        bridge.updatePickList();
        bridge.firePropertyChangeEvent(PROP_VALUES, old, values);
    }

    public String getLoaderScript() {
        return bridge.load().getProperty(PROP_SCRIPT);
    }

    public void setLoaderScript(String script, DFEnvironmentRW env) {
        String old = getLoaderScript();
        bridge.checkLock(env);
        Properties props = new Properties();
        props.setProperty(PROP_SCRIPT, script);
        // Clearing PROP_VALUES means that a script set here replaces the fixed list entirely.
        bridge.store(props, Collections.singleton(PROP_VALUES), env);
        bridge.updatePickList();
        bridge.firePropertyChangeEvent(PROP_SCRIPT, old, script);
    }

    /**
     * What the capability needs from the field's implementation.
     */
    public interface FieldBridge {

        void checkLock(DFEnvironmentRW env);

        Properties load();

        void store(Properties propsToSet, Set<String> propsToClear, DFEnvironmentRW env);

        void updatePickList();

        /**
         * Runs the loader script and returns the values it loads.
         */
        List executeScript(String loaderScript);

        void firePropertyChangeEvent(String propName, Object oldValue, Object newValue);
    }
}
