/*
 * Flattens a widget container into an immutable list by walking it depth first. Each widget is
 * added before its own contents when it is itself a container.
 */
package com.beldetia.ijc.form.api.util;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.WidgetContainer;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public final class WidgetsCollection {

    private WidgetsCollection() {
        // static factory
    }

    public static Collection<? extends AbstractWidget> from(WidgetContainer view) {
        return new Builder().addContainerContents(view).build();
    }

    private static class Builder {

        private final ImmutableList.Builder<AbstractWidget> listBuilder = ImmutableList.builder();

        /**
         * Example: a container holding A, B and D, where B contains C, yields A, B, C, D. A widget
         * whose isContainer returns true must be a WidgetContainer, or the cast throws
         * ClassCastException.
         */
        private Builder addContainerContents(WidgetContainer container) {
            for (AbstractWidget widget : container.getWidgets()) {
                listBuilder.add(widget);
                if (widget.isContainer()) {
                    addContainerContents((WidgetContainer) widget);
                }
            }
            return this;
        }

        private Collection<? extends AbstractWidget> build() {
            return listBuilder.build();
        }
    }

}
