/*
 * Queries a widget tree by first flattening it through WidgetsCollection.from and then collecting
 * or filtering over the flat list, so nested containers are covered without any recursion here.
 */
package com.beldetia.ijc.form.api.util;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.WidgetContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class WidgetUtils {
    private WidgetUtils() {
        //utility class
    }

    /**
     * Finds all field references used by the given view.
     * This means all widgets inside a container will be included.
     */
    public static Set<FieldReference> findUsedFields(WidgetContainer container) {
        Collection<? extends AbstractWidget> widgets = WidgetsCollection.from(container);
        Set<FieldReference> fields = new LinkedHashSet<>();
        for (AbstractWidget widget : widgets) {
            // The LinkedHashSet drops references shared by several widgets while keeping the order
            // in which each reference first appears in the traversal.
            fields.addAll(widget.getFields());
        }
        return fields;
    }

    /**
     * Returns matches in traversal order; isInstance also matches subclasses of type, and
     * container widgets are tested as well as their children.
     */
    public static <T extends AbstractWidget> List<T> findWidgetsOfType(WidgetContainer container, Class<T> type) {
        Collection<? extends AbstractWidget> widgets = WidgetsCollection.from(container);
        List<T> ret = new ArrayList<T>();
        for (AbstractWidget widget : widgets) {
            if (type.isInstance(widget)) {
                ret.add(type.cast(widget));
            }
        }
        return ret;
    }
}
