/*
 * A mutable, serializable value describing how a widget's frame is drawn: a title, an optional
 * font, one of three styles, and four flags, one per side. A missing font resolves to the shared
 * default in AbstractWidget. The visible property is kept only for compatibility and is fixed at
 * true. Equality and hash use the raw stored values.
 */
package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class Border implements Serializable {

    /**
     * Fixed at 1, so serialized form compatibility depends on the field layout rather than a
     * computed id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * AbstractWidget starts with TITLE_WITH_SORT, and chart widgets switch to EMPTY.
     */
    public static enum BorderType {
        EMPTY, TITLE_WITH_SORT, LINE;
    }

    /**
     * Null until setTitle runs. The setter refuses null, so a title cannot be removed once set.
     */
    private String title;

    /**
     * Null means the shared default font is used.
     */
    private Font font;

    /**
     * The setter takes null without a check.
     */
    private BorderType borderType = BorderType.TITLE_WITH_SORT;

    /**
     * All four per-side flags start false and are stored without further logic.
     */
    private boolean lineTopHide = false;
    private boolean lineBottomHide = false;
    private boolean lineLeftHide = false;
    private boolean lineRightHide = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        Preconditions.checkNotNull(title, "Title cannot be null");
        this.title = title;
    }

    public Font getFont() {
        // The default is looked up at call time, so a later setDefaultFont changes what this
        // returns. equals compares the raw field instead. A border with a null font is therefore
        // not equal to one holding a font equal to the default.
        return font == null
                ? AbstractWidget.getDefaultFont()
                : font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public BorderType getBorderType() {
        return borderType;
    }

    public void setBorderType(BorderType borderType) {
        this.borderType = borderType;
    }

    public boolean isLineTopHide() {
        return lineTopHide;
    }

    public void setLineTopHide(boolean lineTopHide) {
        this.lineTopHide = lineTopHide;
    }

    public boolean isLineBottomHide() {
        return lineBottomHide;
    }

    public void setLineBottomHide(boolean lineBottomHide) {
        this.lineBottomHide = lineBottomHide;
    }

    public boolean isLineLeftHide() {
        return lineLeftHide;
    }

    public void setLineLeftHide(boolean lineLeftHide) {
        this.lineLeftHide = lineLeftHide;
    }

    public boolean isLineRightHide() {
        return lineRightHide;
    }

    public void setLineRightHide(boolean lineRightHide) {
        this.lineRightHide = lineRightHide;
    }

    /**
     * This property is obsolete, {@code true} value will be returned always.
     *
     * @return {@code true}
     */
    @Deprecated
    public boolean isVisible() {
        // Always true, regardless of any earlier setVisible call.
        return true;
    }

    /**
     * This property is obsolete, setting it has no effect.
     *
     * @param visible has no effect
     */
    @Deprecated
    public void setVisible(boolean visible) {
        // do nothing
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Border other = (Border) obj;
        // The visible property has no stored state and takes no part in the comparison.
        return Objects.equal(this.title, other.title)
                && Objects.equal(this.font, other.font)
                && Objects.equal(this.borderType, other.borderType)
                && Objects.equal(this.lineTopHide, other.lineTopHide)
                && Objects.equal(this.lineBottomHide, other.lineBottomHide)
                && Objects.equal(this.lineLeftHide, other.lineLeftHide)
                && Objects.equal(this.lineRightHide, other.lineRightHide);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title, font, borderType, lineTopHide, lineBottomHide, lineLeftHide, lineRightHide);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("font", font)
                .add("borderType", borderType)
                .add("lineTopHide", lineTopHide)
                .add("lineBottomHide", lineBottomHide)
                .add("lineLeftHide", lineLeftHide)
                .add("lineRightHide", lineRightHide)
                .toString();
    }
}
