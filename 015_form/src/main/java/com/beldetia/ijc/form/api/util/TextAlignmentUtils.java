/*
 * Converts alignment values between the int constants of javax.swing.SwingConstants and the
 * alignment enums of LabelWidget and TextRenderer. It also converts between a separate 0 to 3 int
 * scheme and the MultiLineTextRenderer enum. Each pair has an int-to-enum method and an
 * enum-to-int method that inverts it for every listed constant, so a listed value round-trips
 * unchanged. The int-to-enum direction handles unknown ints by logging a warning and returning a
 * default. The enum-to-int direction throws AssertionError for an unlisted constant, and
 * NullPointerException for null because switching on a null enum throws.
 */
package com.beldetia.ijc.form.api.util;

import com.beldetia.ijc.form.api.LabelWidget;
import com.beldetia.ijc.form.api.renderers.MultiLineTextRenderer;
import com.beldetia.ijc.form.api.renderers.TextRenderer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;

public final class TextAlignmentUtils {

    /**
     * Shared logger for the warnings that the int-to-enum methods emit on unknown constants.
     */
    private static final Logger LOG = Logger.getLogger(TextAlignmentUtils.class.getName());

    private TextAlignmentUtils() {
        // utility class
    }

    /**
     * Maps a SwingConstants horizontal value to the LabelWidget enum; an unknown int such as 1
     * (SwingConstants.TOP) is logged at WARNING and then yields the LEFT default returned after
     * the switch.
     */
    public static LabelWidget.HorizontalAlignment getHorizontalAlignmentForLabelWidget(final int alignment){
        switch(alignment){
            case SwingConstants.LEFT : return LabelWidget.HorizontalAlignment.LEFT; // javax.swing.SwingConstants.LEFT = 2
            case SwingConstants.RIGHT: return LabelWidget.HorizontalAlignment.RIGHT;// javax.swing.SwingConstants.RIGHT = 4
            case SwingConstants.CENTER:return LabelWidget.HorizontalAlignment.CENTER;// javax.swing.SwingConstants.CENTER = 0
            case SwingConstants.LEADING: return LabelWidget.HorizontalAlignment.LEADING; // javax.swing.SwingConstants.LEADING = 10
            case SwingConstants.TRAILING: return LabelWidget.HorizontalAlignment.TRAILING; // javax.swing.SwingConstants.TRAILING = 11
            // There is no return in this branch, so control leaves the switch and reaches the
            // default return below.
            default: LOG.log(Level.WARNING, "Illegal alignment constant: {0}", alignment);
        }
        return LabelWidget.HorizontalAlignment.LEFT;
    }

    /**
     * Inverse of getHorizontalAlignmentForLabelWidget; for example CENTER maps to 0, and 0 maps
     * back to CENTER.
     */
    public static int getHorizontalAlignment(final LabelWidget.HorizontalAlignment alignment){
        switch(alignment){
            case LEFT: return SwingConstants.LEFT; // javax.swing.SwingConstants.LEFT = 2
            case RIGHT: return SwingConstants.RIGHT; // javax.swing.SwingConstants.RIGHT = 4
            case CENTER: return SwingConstants.CENTER; // javax.swing.SwingConstants.CENTER = 0
            case LEADING: return SwingConstants.LEADING; // javax.swing.SwingConstants.LEADING = 10
            case TRAILING: return SwingConstants.TRAILING; // javax.swing.SwingConstants.TRAILING = 11
        }
        // Reached only for a constant with no case above; a null argument has already thrown
        // NullPointerException at the switch.
        throw new AssertionError("Illegal alignment constant: " + alignment);
    }

    /**
     * Accepts only TOP, CENTER and BOTTOM; a horizontal value such as SwingConstants.LEFT (2) is
     * logged and yields TOP.
     */
    public static LabelWidget.VerticalAlignment getVerticalAlignmentForLabelWidget(final int alignment){
        switch (alignment){
            case SwingConstants.TOP: return LabelWidget.VerticalAlignment.TOP; //javax.swing.SwingConstants.TOP = 1
            case SwingConstants.CENTER: return LabelWidget.VerticalAlignment.CENTER; //javax.swing.SwingConstants.CENTER = 0
            case SwingConstants.BOTTOM: return LabelWidget.VerticalAlignment.BOTTOM; //javax.swing.SwingConstants.BOTTOM = 3
            default: LOG.log(Level.WARNING, "Illegal alignment constant: {0}", alignment);
        }
        return LabelWidget.VerticalAlignment.TOP;
    }

    /**
     * Inverse of getVerticalAlignmentForLabelWidget, with the same AssertionError and null
     * behaviour as the horizontal variant.
     */
    public static int getVerticalAlignment(LabelWidget.VerticalAlignment alignment){

        switch(alignment){
            case TOP: return SwingConstants.TOP; // javax.swing.SwingConstants.TOP = 1
            case CENTER: return SwingConstants.CENTER; // javax.swing.SwingConstants.CENTER = 0
            case BOTTOM: return SwingConstants.BOTTOM; // javax.swing.SwingConstants.BOTTOM = 3
        }
        throw new AssertionError("Illegal alignment constant: " + alignment);
    }

    /**
     * Same mapping and LEFT fallback as the LabelWidget variant, but it produces TextRenderer's
     * enum instead.
     */
    public static TextRenderer.HorizontalAlignment getHorizontalAlignmentForTextRenderer(final int alignment){
        switch(alignment){
            case SwingConstants.LEFT : return TextRenderer.HorizontalAlignment.LEFT;
            case SwingConstants.RIGHT: return TextRenderer.HorizontalAlignment.RIGHT;
            case SwingConstants.CENTER:return TextRenderer.HorizontalAlignment.CENTER;
            case SwingConstants.LEADING: return TextRenderer.HorizontalAlignment.LEADING;
            case SwingConstants.TRAILING: return TextRenderer.HorizontalAlignment.TRAILING;
            default: LOG.log(Level.WARNING, "Illegal alignment constant: {0}", alignment);
        }
        return TextRenderer.HorizontalAlignment.LEFT;
    }

    public static int getHorizontalAlignment(final TextRenderer.HorizontalAlignment alignment){
        switch(alignment){
            case LEFT: return SwingConstants.LEFT;
            case RIGHT: return SwingConstants.RIGHT;
            case CENTER: return SwingConstants.CENTER;
            case LEADING: return SwingConstants.LEADING;
            case TRAILING: return SwingConstants.TRAILING;
        }
        throw new AssertionError("Illegal alignment constant: " + alignment);
    }

    /**
     * Same TOP fallback for unknown ints as the LabelWidget vertical variant.
     */
    public static TextRenderer.VerticalAlignment getVerticalAlignmentForTextRenderer(final int alignment){
        switch (alignment){
            case SwingConstants.TOP: return TextRenderer.VerticalAlignment.TOP;
            case SwingConstants.CENTER: return TextRenderer.VerticalAlignment.CENTER;
            case SwingConstants.BOTTOM: return TextRenderer.VerticalAlignment.BOTTOM;
            default: LOG.log(Level.WARNING, "Illegal alignment constant: {0}", alignment);
        }
        return TextRenderer.VerticalAlignment.TOP;
    }

    public static int getVerticalAlignment(TextRenderer.VerticalAlignment alignment){

        switch(alignment){
            case TOP: return SwingConstants.TOP;
            case CENTER: return SwingConstants.CENTER;
            case BOTTOM: return SwingConstants.BOTTOM;
        }
        throw new AssertionError("Illegal alignment constant: " + alignment);
    }

    /**
     * Uses its own 0 to 3 scheme, not SwingConstants: here 0 means LEFT, although
     * SwingConstants.LEFT is 2, and 2 means RIGHT. A Swing constant passed in is therefore read
     * under this scheme. Ints outside 0 to 3 are logged and yield LEFT.
     */
    public static com.beldetia.ijc.form.api.renderers.MultiLineTextRenderer.HorizontalAlignment getHorizontalAlignmentForMultiLineTextRenderer(final int alignment){
        switch(alignment){
            case 0:  return MultiLineTextRenderer.HorizontalAlignment.LEFT;
            case 1:  return MultiLineTextRenderer.HorizontalAlignment.CENTER;
            case 2:  return MultiLineTextRenderer.HorizontalAlignment.RIGHT;
            case 3:  return MultiLineTextRenderer.HorizontalAlignment.JUSTIFIED;
            default: LOG.log(Level.WARNING, "Illegal alignment constant: {0}", alignment);
        }
        return MultiLineTextRenderer.HorizontalAlignment.LEFT;

    }

    /**
     * Inverse of the method above over the same scheme; the cases list RIGHT before CENTER, but
     * the pairs are still LEFT 0, CENTER 1, RIGHT 2 and JUSTIFIED 3.
     */
    public static int getHorizontalAlignment(final MultiLineTextRenderer.HorizontalAlignment alignment){
        switch(alignment){
            case LEFT: return 0;
            case RIGHT: return 2;
            case CENTER: return 1;
            case JUSTIFIED: return 3;
        }
        throw new AssertionError("Illegal alignment constant: " + alignment);
    }

}
