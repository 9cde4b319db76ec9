/*
 * Carries a font and an auto-scale flag for a web browser view, with getTypeId giving its fixed
 * identifier. An unset font reads as AbstractWidget's default, and equals, hashCode and toString
 * use that resolved font. autoScale starts false.
 */
package com.beldetia.ijc.form.api.renderers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Font;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Web browser renderer with font and auto-scale settings.
 */
public final class WebBrowserRenderer extends Renderer {

	public static final String TYPE_ID = "webBrowserRenderer";

	private Font font;

	private boolean autoScale;

	public Font getFont() {
		return font == null ? AbstractWidget.getDefaultFont() : font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WebBrowserRenderer other = (WebBrowserRenderer) obj;
		// Comparing getFont() rather than the field means that an unset font is compared as
		// whatever getDefaultFont() returns, and hashCode resolves it the same way.
		return super.equals(obj) && Objects.equal(getFont(), other.getFont())
				&& Objects.equal(autoScale, other.autoScale);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), getFont(), autoScale);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("[super]", super.toString()).add("font", getFont())
				.add("autoScale", autoScale).toString();
	}

}
