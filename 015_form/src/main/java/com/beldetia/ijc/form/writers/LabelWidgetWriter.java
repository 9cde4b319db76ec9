/*
 * Writes a label widget's settings. Inside them, a labelSettings element holds the text, a fixed
 * version and any non-default alignment, followed by the common properties, font, text and
 * background colors, and an optional image. The image can carry a resource name, inline content or
 * both.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.LabelWidget;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.jamesmurty.utils.XMLBuilder;

import javax.swing.SwingConstants;

final class LabelWidgetWriter extends AbstractWidgetWriter {

    LabelWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        LabelWidget labelWidget = (LabelWidget) widget;
        b = b.e("settings");
        // label widget parameters
        b = b
            .e("labelSettings")
                .a("text", labelWidget.getText())
                .a("version", toS(1));
        // Alignments are stored as SwingConstants values. Horizontal alignment is left out when it
        // is RIGHT and vertical alignment when it is CENTER, so only other alignments appear.
        aDefault("horizontalAlignment",
                TextAlignmentUtils.getHorizontalAlignment(labelWidget.getHorizontalAlignmentEnum()),
                SwingConstants.RIGHT);
        aDefault("verticalAlignment",
                TextAlignmentUtils.getVerticalAlignment(labelWidget.getVerticalAlignmentEnum()),
                SwingConstants.CENTER);

        // other parameters
        writeCommonProperties(widget);
        fontE(labelWidget.getFont());
        colorE("textColor", labelWidget.getTextColor());
        colorE("backColor", labelWidget.getBackColor());

        // image
        String imageName = labelWidget.getImageName();
        String imageContent = labelWidget.getImageContent();
        // The image element is written if either part exists: the name goes into resourceName and
        // the content into the element text. With neither, no image element appears.
        if((imageName != null) || (imageContent != null)) {
            b = b.e("image");
            if(imageName != null) {
                b = b.a("resourceName", imageName);
            }
            if(imageContent != null) {
                b = b.t(imageContent);
            }
            b = b.up();
        }

        // Closes labelSettings and settings.
        b = b.up(2);
    }

}
