/*
 * Describes how a piece of text is drawn: its font, its foreground and background colours, its
 * horizontal and vertical alignment, and a flag fixed at construction. The alignments are stored
 * as ints. The enum setters and getters convert through TextAlignmentUtils, while the deprecated
 * int accessors read and write the raw value directly. A null font is never handed out, because
 * getFont substitutes AbstractWidget's default, and equals, hashCode and toString all go through
 * getFont.
 */
package com.beldetia.ijc.form.api.renderers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Font;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Renderer for a text that has various formatting as the alignment,
 * foreground/background color, font family/size/style, etc.
 */
public class TextRenderer extends Renderer {

	public static final String TYPE_ID = "textRenderer";

	private static final long serialVersionUID = 1L;

	/**
	 * This is just a sign whether the renderer will be attached for rendering
	 * of static contents in the application form or a widget
	 */
	private final boolean forWidget;

	private Font font;

	private String foregroundColor;

	private String backgroundColor;

	/**
	 * Kept in the int encoding that TextAlignmentUtils maps to and from the enums, and the
	 * starting values are in that encoding.
	 */
	private int horizontalAlignment = 2;

	private int verticalAlignment = 1;

	/**
	 * Delegates with forWidget false, so a renderer built without arguments counts as one for
	 * static form content.
	 */
	public TextRenderer() {
		this(false);
	}

	public TextRenderer(boolean forWidget) {
		this.forWidget = forWidget;
	}

	public boolean isForWidget() {
		return forWidget;
	}

	public Font getFont() {
		// The default is looked up on every call when no font is set, so setFont(null) brings back
		// the default instead of leaving the font absent.
		return font == null ? AbstractWidget.getDefaultFont() : font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public enum HorizontalAlignment {
		LEFT, RIGHT, CENTER, LEADING, TRAILING
	}

	/**
	 * Not all alignment values are applicable in every context.
	 */
	public HorizontalAlignment getHorizontalAlignmentEnum() {
		// Java cannot overload a method by return type alone, so the enum getter needs its own
		// name beside the deprecated int getHorizontalAlignment().
		return TextAlignmentUtils
				.getHorizontalAlignmentForTextRenderer(horizontalAlignment);
	}

	/**
	 * Not all alignment values are applicable in every context.
	 */
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = TextAlignmentUtils
				.getHorizontalAlignment(horizontalAlignment);
	}

	public enum VerticalAlignment {
		TOP, CENTER, BOTTOM
	}

	/**
	 * Not all alignment values are applicable in every context.
	 */
	public VerticalAlignment getVerticalAlignmentEnum() {
		return TextAlignmentUtils
				.getVerticalAlignmentForTextRenderer(verticalAlignment);
	}

	/**
	 * Not all alignment values are applicable in every context.
	 */
	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = TextAlignmentUtils
				.getVerticalAlignment(verticalAlignment);
	}

	@Deprecated
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	@Deprecated
	public void setHorizontalAlignment(int horizontalAlignment) {
		// Stores the raw int without going through TextAlignmentUtils or any check; what the enum
		// getter later returns for it is up to that utility.
		this.horizontalAlignment = horizontalAlignment;
	}

	@Deprecated
	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	@Deprecated
	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Uses a getClass comparison rather than instanceof. This class is not final, so a
		// subclass instance never equals a plain TextRenderer, even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TextRenderer other = (TextRenderer) obj;
		// The font is compared through getFont(), so an unset font is compared as whatever
		// AbstractWidget.getDefaultFont() returns. hashCode and toString resolve it the same way
		// to stay consistent.
		return super.equals(obj) && Objects.equal(forWidget, other.forWidget)
				&& Objects.equal(getFont(), other.getFont())
				&& Objects.equal(foregroundColor, other.foregroundColor)
				&& Objects.equal(backgroundColor, other.backgroundColor)
				&& Objects.equal(horizontalAlignment, other.horizontalAlignment)
				&& Objects.equal(verticalAlignment, other.verticalAlignment);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), forWidget, getFont(),
				foregroundColor, backgroundColor, horizontalAlignment,
				verticalAlignment);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("[super]", super.toString()).add("forWidget", forWidget)
				.add("font", getFont()).add("foregroundColor", foregroundColor)
				.add("backgroundColor", backgroundColor)
				.add("horizontalAlignment", horizontalAlignment)
				.add("verticalAlignment", verticalAlignment).toString();
	}

}
