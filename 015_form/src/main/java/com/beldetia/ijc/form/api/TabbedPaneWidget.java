package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Widget for tabbed pane component. The component contains pages which are
 * represented by other panels. The panels can have titles acts as labels of
 * the tab.
 */
public final class TabbedPaneWidget
        extends AbstractWidget implements WidgetContainer {

    /**
     * Stored as a plain Swing constant. The setters accept any int without checking.
     */
    public static final int DEFAULT_TABS_PLACEMENT = SwingConstants.TOP;

    public static final int DEFAULT_TABS_LAYOUT = JTabbedPane.WRAP_TAB_LAYOUT;

    private Font titleFont;

    /**
     * Background color of this pane.
     */
    private String backgroundColor;

    private int tabsPlacement = DEFAULT_TABS_PLACEMENT;

    private int tabsLayout = DEFAULT_TABS_LAYOUT;

    private final List<PanelWidget> panels = Lists.newArrayList();


    public TabbedPaneWidget(final String title) {
        // Creates the pane with one tab. addTab rejects it if the new panel reports a null title.
        this();
        addTab(new PanelWidget(title));
    }


    public TabbedPaneWidget() {
        super(WidgetTypeId.TABBED_PANE_WIDGET.getTypeId(), true);
    }


    /**
     * Gets the font used for the tab titles.
     */
    public Font getTitleFont() {
        // An unset font falls back to the default font, so setting null restores the default.
        // equals and hashCode use this getter, so an explicit default font equals an unset one.
        return titleFont == null ? getDefaultFont() : titleFont;
    }


    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }


    public String getBackgroundColor() {
        return backgroundColor;
    }


    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    public void setTabsPlacement(int tabsPlacement) {
        this.tabsPlacement = tabsPlacement;
    }


    public int getTabsPlacement() {
        return tabsPlacement;
    }


    public void setTabsLayout(int tabsLayout) {
        this.tabsLayout = tabsLayout;
    }


    public int getTabsLayout() {
        return tabsLayout;
    }


    /**
     * Adds the given tab to this pane.
     *
     * @param tab tab to add. Cannot be null and its title cannot be null.
     */
    public void addTab(PanelWidget tab) {
        // Both checks run before the panel is stored, so a rejected tab never enters the list.
        Preconditions.checkNotNull(tab, "Tab cannot be null");
        final String title = tab.getTitle();
        Preconditions.checkNotNull(title, "Tab title cannot be null");
        panels.add(tab);
    }


    /**
     * Gets the tab at the given index.
     *
     * @param index index of the desired tab.
     */
    public PanelWidget getTabAt(int index) throws IndexOutOfBoundsException {
        // Throws IndexOutOfBoundsException unless 0 <= index < tab count; with 3 tabs, indexes 0
        // to 2 are valid.
        Preconditions.checkElementIndex(index, panels.size());
        return panels.get(index);
    }


    /**
     * Removes the tab at the given index.
     *
     * @param index index of the tab to remove.
     * @return the removed tab.
     */
    public PanelWidget removeTabAt(int index) throws IndexOutOfBoundsException {
        Preconditions.checkElementIndex(index, panels.size());
        // Tabs after the removed one move down by one index.
        return panels.remove(index);
    }


    public int getTabCount() {
        return panels.size();
    }


    public List<? extends PanelWidget> getTabs() {
        // Returns a snapshot that does not follow later changes to the pane.
        return ImmutableList.copyOf(panels);
    }


    public void clearTabs() {
        panels.clear();
    }


    @Override
    public Collection<? extends AbstractWidget> getWidgets() {
        // Lists the widgets of every panel, in tab order. The panels themselves are not included.
        final ImmutableList.Builder<AbstractWidget> b
                = new ImmutableList.Builder<>();

        for (final PanelWidget panel : panels) {
            final List<? extends AbstractWidget> ws = panel.getWidgets();
            b.addAll(ws);
        }

        return b.build();
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TabbedPaneWidget other = (TabbedPaneWidget) obj;
        // Compares through getTitleFont, so an unset font and an explicit default font count as
        // equal; hashCode uses the same getter to stay in step.
        return super.equals(obj)
                && Objects.equal(this.getTitleFont(), other.getTitleFont())
                && Objects.equal(this.backgroundColor, other.backgroundColor)
                && Objects.equal(this.tabsPlacement, other.tabsPlacement)
                && Objects.equal(this.tabsLayout, other.tabsLayout)
                && Objects.equal(this.panels, other.panels)
                ;
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                getTitleFont(),
                backgroundColor,
                tabsPlacement,
                tabsLayout,
                panels);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("titleFont", getTitleFont())
                .add("backgroundColor", backgroundColor)
                .add("tabsPlacement", tabsPlacement)
                .add("tabsLayout", tabsLayout)
                .add("panels", panels)
                .addValue(super.toString())
                .toString()
                ;
    }

}
