/*
 * A label widget holding text, an optional font, text and back colors, an image name and content,
 * and horizontal and vertical alignment. The text starts empty and can never be set to null. Both
 * alignments are stored as ints: the enum setters and getters convert through TextAlignmentUtils,
 * while the deprecated int accessors read and write the raw number. When no font is set, getFont
 * falls back to getDefaultFont, and equals, hashCode and toString all use that resolved font
 * instead of the field.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class LabelWidget extends AbstractWidget {

  /**
   * Starts empty, so getText does not return null even after the no-argument constructor.
   */
  private String text = "";

  private Font font;
  private String textColor;
  private String backColor;

  private String imageName;
  private String imageContent;

  /**
   * Both start at 0, the int default; which enum value 0 maps to is decided by TextAlignmentUtils.
   */
  private int horizontalAlignment;
  private int verticalAlignment;

  /**
   * Runs the no-argument constructor for the type id first, then setText, so a null text throws
   * NullPointerException.
   */
  public LabelWidget(String text) {
    this();
    setText(text);
  }

  public LabelWidget() {
    super(WidgetTypeId.LABEL_WIDGET.getTypeId());
  }

  public String getText() {
    return this.text;
  }

  public void setText(final String text) {
    Preconditions.checkNotNull(text, "Text of the label cannot be null");
    this.text = text;
  }

  public Font getFont() {
    // The fallback is taken on each call, so setFont(null) brings the default font back.
    return this.font == null ? getDefaultFont() : this.font;
  }

  public void setFont(final Font font) {
    this.font = font;
  }

  public String getTextColor() {
    return this.textColor;
  }

  public void setTextColor(final String textColor) {
    this.textColor = textColor;
  }

  public String getBackColor() {
    return this.backColor;
  }

  public void setBackColor(final String backColor) {
    this.backColor = backColor;
  }

  public String getImageName() {
    return this.imageName;
  }

  public void setImageName(final String imageName) {
    this.imageName = imageName;
  }

  public String getImageContent() {
    return this.imageContent;
  }

  public void setImageContent(final String imageContent) {
    this.imageContent = imageContent;
  }

  public enum HorizontalAlignment {
    LEFT, RIGHT, CENTER, LEADING, TRAILING;
  }

  public HorizontalAlignment getHorizontalAlignmentEnum() {
    // The stored int is mapped back through TextAlignmentUtils, so a number written by the
    // deprecated setter is read through the same mapping.
    return TextAlignmentUtils.getHorizontalAlignmentForLabelWidget(this.horizontalAlignment);
  }

  public void setHorizontalAlignment(final HorizontalAlignment horizontalAlignment) {
    // Stores the number TextAlignmentUtils gives for the enum, which is what the deprecated int
    // getter then returns.
    this.horizontalAlignment =
        TextAlignmentUtils.getHorizontalAlignment(horizontalAlignment);
  }

  public enum VerticalAlignment {
    TOP, CENTER, BOTTOM;
  }

  public VerticalAlignment getVerticalAlignmentEnum() {
    return TextAlignmentUtils.getVerticalAlignmentForLabelWidget(this.verticalAlignment);
  }

  public void setVerticalAlignment(final VerticalAlignment verticalAlignment) {
    this.verticalAlignment =
        TextAlignmentUtils.getVerticalAlignment(verticalAlignment);
  }

  /**
   * Get the horizontal alignment if it's set.
   * 
   * @return the horizontal alignment numerical value.
   * @deprecated use {@link #getHorizontalAlignmentEnum()}
   */
  @Deprecated
  public int getHorizontalAlignment() {
    return this.horizontalAlignment;
  }

  /**
   * Set the horizontal alignment as a numerical value.
   * 
   * @param horizontalAlignment the horizontal alignment numerical value.
   * @deprecated use {@link #setHorizontalAlignment(HorizontalAlignment)}
   */
  @Deprecated
  public void setHorizontalAlignment(final int horizontalAlignment) {
    // Stored as given with no range check; how the enum getter treats the number is up to
    // TextAlignmentUtils.
    this.horizontalAlignment = horizontalAlignment;
  }

  /**
   * Get the vertical alignment if it's set.
   * 
   * @return the vertical alignment numerical value.
   * @deprecated use {@link #getVerticalAlignmentEnum()}
   */
  @Deprecated
  public int getVerticalAlignment() {
    return this.verticalAlignment;
  }

  /**
   * Set the vertical alignment as a numerical value.
   * 
   * @param verticalAlignment the vertical alignment numerical value.
   * @deprecated use {@link #setVerticalAlignment(VerticalAlignment)}
   */
  @Deprecated
  public void setVerticalAlignment(final int verticalAlignment) {
    // Stored as given with no range check, like the horizontal counterpart.
    this.verticalAlignment = verticalAlignment;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final LabelWidget other = (LabelWidget) obj;
    // Fonts are compared through getFont, so a widget with no font equals one whose font equals
    // the value of getDefaultFont, other settings being the same.
    return super.equals(obj)
        && Objects.equal(this.text, other.text)
        && Objects.equal(this.getFont(), other.getFont())
        && Objects.equal(this.textColor, other.textColor)
        && Objects.equal(this.backColor, other.backColor)
        && Objects.equal(this.imageName, other.imageName)
        && Objects.equal(this.imageContent, other.imageContent)
        && Objects.equal(this.horizontalAlignment, other.horizontalAlignment)
        && Objects.equal(this.verticalAlignment, other.verticalAlignment);
  }

  @Override
  public int hashCode() {
    // Hashes getFont rather than the field, matching equals, so widgets that compare equal also
    // hash alike.
    return Objects.hashCode(super.hashCode(), this.text, getFont(),
        this.textColor, this.backColor, this.imageName, this.imageContent,
        this.horizontalAlignment, this.verticalAlignment);
  }

  @Override
  public String toString() {
    // Shows the resolved font, so the default appears even when no font was set.
    return MoreObjects.toStringHelper(this)
        .add("text", this.text)
        .add("font", getFont())
        .add("textColor", this.textColor)
        .add("backColor", this.backColor)
        .add("imageName", this.imageName)
        .add("imageContent", this.imageContent)
        .add("horizontalAlignment", this.horizontalAlignment)
        .add("verticalAlignment", this.verticalAlignment)
        .addValue(super.toString())
        .toString();
  }

}
