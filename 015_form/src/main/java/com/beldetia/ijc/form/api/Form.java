package com.beldetia.ijc.form.api;

import com.beldetia.ijc.form.spi.ViewPersister;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * A View holding an ordered list of widgets plus border, background and layout settings. The list
 * never holds null, because both addWidget and setWidgets reject it.
 */
public final class Form extends View {

  /** The default background color of forms if none is configured. */
  private static final String DEFAULT_BACKGROUND_COLOR = "#f0f0f0";

  private static String defaultBackgroundColor = DEFAULT_BACKGROUND_COLOR;

  /**
   * Keeps insertion order, which getWidgets, the lookups and equals all follow. The same widget
   * may be added more than once.
   */
  private final List<AbstractWidget> widgets = Lists.newArrayList();

  /**
   * <i>Hex code</i> of the background color that looks like HTML, <code>#FFFFFF</code>.
   */
  private String backgroundColor;

  private int borderSize = 5;
  private boolean internalBorderSpacingOn = true;

  private FormLayout layout;

  public Form() {
    super(2);
  }

  /**
   * Null or empty input gives a new empty Form without parsing. Any other input must describe a
   * Form, or the cast throws ClassCastException.
   */
  public static Form load(final String view) throws IOException {
    if (Strings.isNullOrEmpty(view)) {
      return new Form();
    }
    return (Form) View.load(view);
  }

  @Override
  public String save() throws IOException {
    return ViewPersister.getDefault().save(this);
  }

  public void addWidget(final AbstractWidget widget) {
    Preconditions.checkNotNull(widget, "Widget cannot be null");
    this.widgets.add(widget);
  }

  @Override
  public List<? extends AbstractWidget> getWidgets() {
    // Returns an immutable snapshot: later additions do not show in it, and modifying it throws.
    // The copy cannot fail on a null element because widgets never holds one.
    return ImmutableList.copyOf(widgets);
  }

  public void setWidgets(final List<? extends AbstractWidget> widgets) {
    // Every element is checked before the list is cleared, so one null element leaves the current
    // widgets untouched. A null list throws NullPointerException.
    for (AbstractWidget widget : widgets) {
      Preconditions.checkNotNull(widget, "Widget cannot be null");
    }
    this.widgets.clear();
    this.widgets.addAll(widgets);
  }

  public AbstractWidget getWidgetById(final String id) {
    return getWidgetById(id, this.widgets);
  }

  public AbstractWidget getFirstWidgetByName(final String name) {
    return getFirstWidgetByName(name, this.widgets);
  }

  public List<? extends AbstractWidget> getWidgetsByName(final String name) {
    return getWidgetsByName(name, this.widgets);
  }

  /**
   * Sets the background color of the <code>Form</code>.
   * 
   * @param backgroundColor <i>Hex</i> color code
   */
  public void setBackgroundColor(final String backgroundColor) {
    // Null is rejected here, but the field starts out null, so getBackgroundColor returns null
    // until this is called.
    Preconditions.checkNotNull(backgroundColor, "Background color cannot be null");
    this.backgroundColor = backgroundColor;
  }

  /**
   * Gets the <i>Hex</i> background color of the <code>Form</code>.
   * 
   * @return the background color in <i>Hex string</i> format
   */
  public String getBackgroundColor() {
    return this.backgroundColor;
  }

  /**
   * Sets the thickness of the <code>Form</code> border.
   * 
   * @param borderSize The thickness of the border in integers
   */
  public void setBorderSize(final int borderSize) {
    // Zero is accepted; only negative sizes throw.
    Preconditions.checkArgument(borderSize >= 0, "Border size cannot be negative");
    this.borderSize = borderSize;
  }

  /**
   * Gets the size of the <code>Form</code> border.
   * 
   * @return an integer representing the border size, or thickness
   */
  public int getBorderSize() {
    return this.borderSize;
  }

  /**
   * Sets whether internal border spacing is on for the <code>Form</code>.
   * 
   * @param internalBorderSpacingOn whether internal border spacing is on
   */
  public void setInternalBorderSpacingOn(final boolean internalBorderSpacingOn) {
    this.internalBorderSpacingOn = internalBorderSpacingOn;
  }

  /**
   * Indicates whether internal border spacing is on for the <code>Form</code> (on by default).
   * 
   * @return whether internal border spacing is on
   */
  public boolean isInternalBorderSpacingOn() {
    return this.internalBorderSpacingOn;
  }

  /**
   * @return the defaultBackgroundColor
   */
  public static String getDefaultBackgroundColor() {
    return defaultBackgroundColor;
  }

  /**
   * @param defaultBackgroundColor the defaultBackgroundColor to set
   */
  public static void setDefaultBackgroundColor(final String defaultBackgroundColor) {
    Preconditions.checkNotNull(defaultBackgroundColor, "Given default background color cannot be null.");
    Form.defaultBackgroundColor = defaultBackgroundColor;
  }

  /**
   * Get the layout of this form.
   * 
   * @return the layout handling this form, or null if none is set
   */
  public FormLayout getLayout() {
    return this.layout;
  }

  public void setLayout(FormLayout formLayout) {
    this.layout = formLayout;
  }

  /**
   * Gets a widget belonging to the <code>Form</code> by its ID.
   * 
   * @param id the ID of the wanted widget
   * @param widgets Widgets to look through
   * @return the wanted widget
   */
  static AbstractWidget getWidgetById(final String id, final List<AbstractWidget> widgets) {
    // Only the id has to be non-null. Widgets are tried in list order, so with duplicate ids the
    // first one wins. Returns null when nothing matches.
    Preconditions.checkNotNull(id, "ID cannot be null");
    for (final AbstractWidget abstractWidget : widgets) {
      if (id.equals(abstractWidget.getId())) {
        return abstractWidget;
      }
    }
    return null;
  }

  /**
   * Objects.equal lets a null name match widgets whose name is null. Returns null when nothing
   * matches.
   */
  static AbstractWidget getFirstWidgetByName(final String name, final List<AbstractWidget> widgets) {
    for (final AbstractWidget abstractWidget : widgets) {
      if (Objects.equal(name, abstractWidget.getName())) {
        return abstractWidget;
      }
    }
    return null;
  }

  static List<? extends AbstractWidget> getWidgetsByName(final String name,
      final List<AbstractWidget> widgets) {
    // A new mutable list in input order, empty when nothing matches.
    final List<AbstractWidget> result = Lists.newArrayList();
    for (final AbstractWidget abstractWidget : widgets) {
      if (Objects.equal(name, abstractWidget.getName())) {
        result.add(abstractWidget);
      }
    }
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final Form other = (Form) obj;
    return super.equals(obj)
        && Objects.equal(this.layout, other.layout)
        && Objects.equal(this.widgets, other.widgets)
        && Objects.equal(this.backgroundColor, other.backgroundColor)
        && Objects.equal(this.internalBorderSpacingOn, other.internalBorderSpacingOn)
        && Objects.equal(this.borderSize, other.borderSize);
  }

  @Override
  public int hashCode() {
    // layout is left out of the hash although equals compares it. Equal forms still hash alike, so
    // the contract holds.
    return Objects.hashCode(super.hashCode(), this.widgets, this.backgroundColor,
        this.internalBorderSpacingOn, this.borderSize);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("widgets", this.widgets)
        .add("backgroundColor", this.backgroundColor)
        .add("internalBorderSpacingOn", this.internalBorderSpacingOn)
        .add("borderSize", this.borderSize)
        .addValue(super.toString())
        .toString();
  }

}
