/*
 * Models a panel that holds an ordered list of child widgets, along with a title, title font,
 * border spacing flag, background color and border size. Child widgets are kept in a private list
 * that only this class changes; readers get copies, and lookups by id or name are handed to static
 * helpers on Form over that list. When no title font is set, the default font from the superclass
 * takes its place in the getter, equals, hashCode and toString.
 */
package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public final class PanelWidget extends AbstractWidget implements WidgetContainer {
	/**
	 * Callers never receive this list itself, only immutable copies.
	 */
	private final List<AbstractWidget> widgets = Lists.newArrayList();
	private Font titleFont;
	private String title;
	private boolean borderSpacing = true;
	private String backgroundColor;
	private int panelBorderSize = 5;

	/**
	 * Calling this() first sets the panel type id; the title check runs after it.
	 */
	public PanelWidget(String title) {
		this();
		Preconditions.checkNotNull(title, "Title cannot be null");
		setTitle(title);
	}

	public PanelWidget() {
		super(WidgetTypeId.PANEL_WIDGET.getTypeId(), true);
	}

	public int getPanelBorderSize() {
		return panelBorderSize;
	}

	public void setPanelBorderSize(int panelBorderSize) {
		this.panelBorderSize = panelBorderSize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;

	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderSpacing(boolean spacingOn) {
		this.borderSpacing = spacingOn;
	}

	public boolean isBorderSpacing() {
		return borderSpacing;
	}

	public Font getTitleFont() {
		return (titleFont == null ? getDefaultFont() : titleFont);
	}

	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}

	public void clearWidgets() {
		widgets.clear();
	}

	public void addWidget(AbstractWidget widget) {
		Preconditions.checkNotNull(widget, "Widget cannot be null");
		widgets.add(widget);
	}

	@Override
	public List<? extends AbstractWidget> getWidgets() {
		// A snapshot is returned, so children added later do not show up in it.
		return ImmutableList.copyOf(widgets);
	}

	public void setWidgets(List<? extends AbstractWidget> widgets) {
		// Every element is checked before clearing, so a null element throws and leaves the
		// current children as they were.
		for (AbstractWidget widget : widgets) {
			Preconditions.checkNotNull(widget, "Widget cannot be null");
		}

		this.widgets.clear();
		this.widgets.addAll(widgets);
	}

	public AbstractWidget getWidgetById(String id) {
		return Form.getWidgetById(id, widgets);
	}

	public AbstractWidget getFirstWidgetByName(String name) {
		return Form.getFirstWidgetByName(name, widgets);
	}

	public List<? extends AbstractWidget> getWidgetsByName(String name) {
		return Form.getWidgetsByName(name, widgets);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PanelWidget other = (PanelWidget) obj;
		// Because the resolved font is compared, an unset title font equals an explicitly set font
		// that is equal to the default.
		return super.equals(obj)
				&& Objects.equal(getTitleFont(), other.getTitleFont())
				&& Objects.equal(borderSpacing, other.borderSpacing)
				&& Objects.equal(panelBorderSize, other.panelBorderSize)
				&& Objects.equal(backgroundColor, other.backgroundColor)
				&& Objects.equal(title, other.title)
				&& Objects.equal(widgets, other.widgets);
	}

	@Override
	public int hashCode() {
		// Every value hashed here is also compared in equals.
		return Objects.hashCode(super.hashCode(), getTitleFont(), borderSpacing,
				backgroundColor);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("titleFont", getTitleFont())
				.add("borderSpacing", borderSpacing)
				.add("panelBorderSize", panelBorderSize)
				.add("backgroundColor", backgroundColor).addValue(super.toString())
				.toString();
	}
}
