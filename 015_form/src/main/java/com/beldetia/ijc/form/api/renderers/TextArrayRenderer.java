package com.beldetia.ijc.form.api.renderers;

/**
 * Renderer for a text array output.
 */
public final class TextArrayRenderer extends Renderer {
	/**
	 * Declares no fields, so equality and hashing come from Renderer.
	 */
	public static final String TYPE_ID = "textArrayRenderer";

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}
}
