/*
 * Holds the state common to every form widget: position, size, border and its size, optional
 * tooltip, id, name, a fixed type id and a container flag. A static default font is taken from the
 * Swing look and feel when the class loads. Border and ButtonWidget fall back to it whenever they
 * have no font of their own. getFields gathers the field references a widget binds, and subclasses
 * extend it. copy duplicates a widget by writing it to XML and reading it back.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.readers.SingleWidgetReader;
import com.beldetia.ijc.form.writers.SingleWidgetWriter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.util.Utils;

import java.util.List;

import javax.swing.UIManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.DocumentException;

public abstract class AbstractWidget {

    // This value is set according of L&F
    private static Font defaultFont;

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Defaults to 5. setBorderSize accepts any value of 0 or more.
     */
    private int borderSize = 5;

    /**
     * Each widget gets its own Border, whose type defaults to TITLE_WITH_SORT. AbstractChartWidget
     * replaces it with an EMPTY one.
     */
    private Border border = new Border();

    private Tooltip tooltip;

    private String id;

    private String name;

    private final String typeId;

    private final boolean isContainer;

    static {
        // This runs once, when the class loads. The look-and-feel text field font supplies the
        // name and size, but the style is always forced to PLAIN.
        java.awt.Font tfFont = UIManager.getFont("TextField.font");
        defaultFont = new Font(tfFont.getName(), Font.Style.PLAIN, tfFont.getSize());
    }

    protected AbstractWidget(String typeId, boolean isContainer) {
        // typeId and isContainer are final, so a widget's kind is fixed at construction.
        this.typeId = typeId;
        this.isContainer = isContainer;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    public final static Font getDefaultFont() {
        return defaultFont;
    }

    /**
     * The default is static and shared. Changing it alters what getFont returns for every Border
     * and ButtonWidget that has no font of its own, both from now on and retroactively.
     */
    public static final void setDefaultFont(Font font) {
        Preconditions.checkNotNull(font, "Given default font cannot be null.");
        defaultFont = font;
    }

    protected AbstractWidget(String typeId) {
        this(typeId, false);
    }

    /**
     * There is no range check, so zero or negative sizes and positions are stored as given.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setBorderSize(int borderSize) {
        Preconditions.checkArgument(borderSize >= 0, "Border size cannot be negative");
        this.borderSize = borderSize;
    }

    public final int getBorderSize() {
        return borderSize;
    }

    public final void setBorder(Border border) {
        Preconditions.checkNotNull(border, "Border cannot be null");
        this.border = border;
    }

    public final Border getBorder() {
        return border;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getId() {
        // The GUID is created lazily, on the first call that finds no id, and is kept afterwards.
        // setId(null) clears it, so the next call creates a new one. equals and hashCode read the
        // field directly, so they see null until getId or setId has run.
        if (id == null) {
            id = Utils.createGuid();
        }
        return id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getTypeId() {
        return typeId;
    }

    /**
     * Returns only the tooltip's field, or an empty list when there is no tooltip. Subclasses call
     * this and add their own references.
     */
    public List<? extends FieldReference> getFields() {
        final ImmutableList.Builder<FieldReference> builder = ImmutableList.builder();
        if (tooltip != null) {
            builder.add(tooltip.getField());
        }
        return builder.build();
    }

    public final Tooltip getTooltip() {
        return tooltip;
    }

    public final void setTooltip(Tooltip tooltip) {
        // Null clears the tooltip. A non-null tooltip must already carry a field, because
        // getFields passes that field to an ImmutableList builder, which rejects null.
        if (tooltip != null) {
            Preconditions.checkNotNull(tooltip.getField(), "Tooltip field cannot be null");
        }
        this.tooltip = tooltip;
    }

    public boolean isContainer() {
        return isContainer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractWidget other = (AbstractWidget) obj;
        // The getClass check in the lines above means widgets of different concrete classes are
        // never equal, even when they have the same values.
        return Objects.equal(this.typeId, other.typeId)
                && Objects.equal(this.tooltip, other.tooltip)
                && Objects.equal(this.x, other.x)
                && Objects.equal(this.y, other.y)
                && Objects.equal(this.width, other.width)
                && Objects.equal(this.height, other.height)
                && Objects.equal(this.id, other.id)
                && Objects.equal(this.name, other.name)
                && Objects.equal(this.border, other.border)
                && Objects.equal(this.borderSize, other.borderSize)
                && Objects.equal(this.isContainer, other.isContainer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(typeId, tooltip, x, y, width, height, id, name, border, borderSize, isContainer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("typeId", typeId)
                .add("tooltip", tooltip)
                .add("x", x)
                .add("y", y)
                .add("width", width)
                .add("height", height)
                .add("id", id)
                .add("name", name)
                .add("border", border)
                .add("borderSize", borderSize)
                .add("isContainer", isContainer)
                .toString();
    }

    /**
     * Returns a new widget instance with all property values equal to this one.
     * @return new widget with equal properties
     */
    public final AbstractWidget copy() {
        try {
            // The widget is serialized to an XML string and parsed back, so the copy is a separate
            // object built by the reader. The parser and transformer checked exceptions are
            // wrapped in IllegalStateException.
            final String xmlCopy = SingleWidgetWriter.write(this);
            return SingleWidgetReader.read(xmlCopy);
        } catch (ParserConfigurationException | TransformerException | DocumentException ex) {
            // should not happen
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the renderer's conditional formatting field, or null when the renderer is null or
     * has no such field. Callers remove that null before building their lists.
     */
    protected static FieldReference extractCFField(Renderer renderer) {
        if (renderer != null) {
            final FieldReference conditionalFormatting = renderer.getCfField();
            if (conditionalFormatting != null) {
                return conditionalFormatting;
            }
        }
        return null;
    }
}
