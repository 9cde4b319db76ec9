/*
 * Describes a push button with required text, an optional script and an optional font that falls
 * back to the shared default. Equality, hash and string form use the resolved font rather than the
 * stored one.
 */
package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class ButtonWidget extends AbstractWidget {

    private String script;

    private String text;

    /**
     * Null means the shared default font is used.
     */
    private Font font;

    public ButtonWidget(String text) {
        // this() must run first to set the button type id. The text check follows.
        this();
        Preconditions.checkNotNull(text, "Text of the button cannot be null");
        setText(text);
    }

    public ButtonWidget() {
        super(WidgetTypeId.BUTTON_WIDGET.getTypeId());
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        Preconditions.checkNotNull(text, "Text cannot be null");
        this.text = text;
    }

    public Font getFont() {
        return font == null
                ? AbstractWidget.getDefaultFont()
                : font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ButtonWidget other = (ButtonWidget) obj;
        // Using getFont makes a button with no font equal to one whose font equals the current
        // default. Its hash also follows that default, so it changes if setDefaultFont is called.
        return super.equals(obj)
                && Objects.equal(this.script, other.script)
                && Objects.equal(this.text, other.text)
                && Objects.equal(getFont(), other.getFont());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), script, text, getFont());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("script", script)
                .add("text", text)
                .add("font", getFont())
                .addValue(super.toString())
                .toString();
    }
}
