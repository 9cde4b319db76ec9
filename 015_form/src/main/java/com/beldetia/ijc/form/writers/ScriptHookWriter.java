/*
 * Writes a view's script hooks under one scriptHooks element, or writes nothing and returns the
 * builder unchanged when the view has no hooks and no default script. The default script comes
 * first, with no scriptableID. Each mapped hook follows only if its key is the view's own id or
 * the id of a widget from WidgetsCollection.from(view).
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.form.api.util.WidgetsCollection;
import com.jamesmurty.utils.XMLBuilder;

import java.util.Collection;
import java.util.Map;

final class ScriptHookWriter extends IjcXmlWriter {

    ScriptHookWriter(final XMLBuilder b) {
        super(b);
    }

    XMLBuilder write(final View view) {
        final Map<String, String> scriptHooks = view.getScriptHooks();
        final String defaultScriptHooks = view.getDefaultScriptHooks();
        if(scriptHooks.isEmpty() && defaultScriptHooks == null){
            return b;
        }
        b = b.e("scriptHooks");
        if(defaultScriptHooks != null) {
            b = b.e("scriptHook").a("script", defaultScriptHooks).up();
        }
        for (Map.Entry<String, String> entry : scriptHooks.entrySet()) {
            String scriptableId = entry.getKey();
            // Keys that match neither are skipped silently. So the element can end up holding only
            // the default hook, or be empty if every key is skipped and there is no default.
            if (!scriptableId.equals(view.getId()) && !hasWidget(scriptableId, WidgetsCollection.from(view))) {
                continue;
            }
            b = b.e("scriptHook")
                    .a("scriptableID", scriptableId)
                    .a("script", entry.getValue())
                    .up();
        }
        b = b.up();
        return b;
    }

    /**
     * Scans the widgets in order and returns true at the first one whose id equals scriptableId;
     * an empty collection gives false.
     */
    private static boolean hasWidget(final String scriptableId, final Collection<? extends AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            if (widget.getId().equals(scriptableId)) {
                return true;
            }
        }
        return false;
    }
}
