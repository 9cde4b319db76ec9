/*
 * Static helpers that the widget and renderer readers use to pull typed values out of dom4j
 * elements parsed from form XML. The p-prefixed methods each read one attribute and fall back to a
 * default when it is absent. The read methods build on them to create border, font, tooltip,
 * colour and field objects, and return null or an empty default when the source elements are
 * missing. getRootElement turns an XML string into the element tree the other helpers walk, and
 * the designerHandle helpers find a widget's single settings child and its list of bound fields.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Border;
import com.beldetia.ijc.form.api.Font;
import com.beldetia.ijc.form.api.Tooltip;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Static utilities for IJC XML specific elements and attributes.
 */
public final class IjcReaderUtils {

    private IjcReaderUtils() {
    }

    /**
     * A missing attribute reads as false, and Boolean.parseBoolean also gives false for any value
     * other than a case-insensitive "true", such as "yes" or "1".
     */
    static boolean pb(Element el, String attrName) {
        return pb(el, attrName, false);
    }

    static boolean pb(Element el, String attrName, boolean defaultValue) {
        final String value = el.attributeValue(attrName);
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * reads the attribute into an {@link Optional}
     *
     * @param element  the element to read from
     * @param attrName the attribute to read
     * @return the boolean value of the attribute or {@link Optional#absent()} if the attribute is not defined
     */
    static Optional<Boolean> pbOptional(final Element element, final String attrName) {
        final String value = element.attributeValue(attrName);
        return value == null ? Optional.<Boolean>absent() : Optional.of(Boolean.parseBoolean(value));
    }

    static Double pD(Element el, String attrName) {
        return pD(el, attrName, null);
    }

    /**
     * The default is returned only when the attribute is absent; a value that is present but not
     * numeric throws NumberFormatException instead.
     */
    static Double pD(Element el, String attrName, Double defaultValue) {
        String value = el.attributeValue(attrName);
        if (value != null) {
            return Double.parseDouble(value);
        }
        return defaultValue;
    }

    /**
     * Same contract as pD: only an absent attribute yields the default, and a malformed integer
     * throws NumberFormatException.
     */
    static Integer pi(final Element el, final String attrName, final Integer defaultValue) {
        final String value = el.attributeValue(attrName);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    /**
     * Unboxes the result, so -1 stands for a missing attribute; isBorderSideHidden relies on this
     * by treating only an explicit 0 as hidden.
     */
    static int pi(Element el, String attrName) {
        return pi(el, attrName, -1);
    }

    static String ps(Element el, String attrName, String defaultValue) {
        String value = el.attributeValue(attrName);
        return value == null ? defaultValue : value;
    }

    static String ps(Element el, String attrName) {
        return el.attributeValue(attrName);
    }

    /**
     * The features are set before read so that they apply to this parse; a parser that rejects one
     * of them raises SAXException, which is wrapped so callers only have to handle
     * DocumentException.
     */
    public static Element getRootElement(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException("Cannot configure XML parser", e);
        }
        Document document = reader.read(new StringReader(xml));
        return document.getRootElement();
    }

    /**
     * Looks for border/widgetBorder under el; when either element is missing, or visible is
     * explicitly false, the result is an EMPTY-typed Border with no font, title or side flags set.
     */
    static Border readBorder(Element el) {
        // get border element
        Element element = el.element("border");
        final Element borderEl;
        if (element != null) {
            borderEl = element.element("widgetBorder");
        } else {
            borderEl = null;
        }
        // read border settings
        final Border border;
        if (borderEl == null || !pb(borderEl, "visible", true)) {
            border = new Border();
            border.setBorderType(Border.BorderType.EMPTY);
        } else {
            border = new Border();
            // read title font
            border.setFont(IjcReaderUtils.readFont(borderEl, "font"));
            final String title = borderEl.attributeValue("title");
            if (title != null) {
                border.setTitle(title);
            }
            // Uses the dom4j overload that takes a default value, so a missing borderType becomes
            // TITLE_WITH_SORT; an unknown name makes valueOf throw IllegalArgumentException.
            border.setBorderType(Border.BorderType.valueOf(borderEl.attributeValue("borderType", Border.BorderType.TITLE_WITH_SORT.toString())));
            // border sides
            border.setLineTopHide(isBorderSideHidden(borderEl, "lineTop"));
            border.setLineLeftHide(isBorderSideHidden(borderEl, "lineLeft"));
            border.setLineRightHide(isBorderSideHidden(borderEl, "lineRight"));
            border.setLineBottomHide(isBorderSideHidden(borderEl, "lineBottom"));
        }
        return border;
    }

    /**
     * Tries four sources in order and stops at the first that parses to a non-default font: the
     * text of the child element named by font, the text of that child's nested font element, the
     * attribute named by font, then the attribute literally called font. A child that holds only
     * nested elements has empty trimmed text, which splits into one token and yields null, so the
     * nested lookup gets its turn. A null outerEl gives null.
     */
    static Font readFont(Element outerEl, String font) {
        Font result = null;
        if (outerEl != null) {
            Element fontEl = outerEl.element(font);
            if (fontEl != null) {
                result = readFontFromString(fontEl.getTextTrim());
                if (result == null) {
                    result = readFontFromString(fontEl.elementTextTrim("font"));
                }
            }
            if (result == null) {
                result = readFontFromString(outerEl.attributeValue(font));
            }

            if (result == null) {
                result = readFontFromString(outerEl.attributeValue("font"));
            }
        }
        return result;
    }

    /**
     * toolTip takes precedence over toolTipField; a Tooltip is built only when the chosen element
     * has a field child, otherwise the result is null. parentEl must not be null.
     */
    static Tooltip readTooltip(Element parentEl) {
        Element tooltipEl = parentEl.element("toolTip");
        if (tooltipEl == null) {
            tooltipEl = parentEl.element("toolTipField");
        }

        FieldReference field = readFieldOrNull(tooltipEl);
        if (field != null) {
            Tooltip tooltip = new Tooltip();
            tooltip.setField(field);
            return tooltip;
        } else {
            return null;
        }
    }

    /**
     * The value may be the named element's own text or sit one level down in a color child; the
     * text is passed untrimmed, so readColor's prefix check sees any leading whitespace.
     */
    static String readColorFromRootEl(Element rootEl, String color) {
        Element colorEl = rootEl.element(color);
        if (colorEl == null) {
            return null;
        }
        Element nestedColorEl = colorEl.element("color");
        if (nestedColorEl != null) {
            colorEl = nestedColorEl;
        }
        return readColor(colorEl.getText());
    }

    static String readColorAttr(Element el) {
        return readColorAttr(el, "color");
    }

    static String readColorAttr(Element el, String color) {
        return el != null ? readColor(IjcReaderUtils.ps(el, color)) : null;
    }

    /**
     * Accepts only values that start with #, then pads with zeros right after the # up to seven
     * characters, so #abc becomes #000abc; longer values are only trimmed.
     */
    private static String readColor(String colorValue) {
        if ((colorValue == null) || !colorValue.startsWith("#")) {
            return null;
        }

        StringBuilder sb = new StringBuilder(colorValue.trim());
        while (sb.length() < 7) {
            sb.insert(1, '0');
        }
        return sb.toString();
    }

    @VisibleForTesting
    static Font readFontFromString(String font) {
        if (font == null) {
            return null;
        } else {
            // Expects the name, style and size separated by single spaces, with the last two
            // tokens taken as style and size and every earlier token joined back into the name:
            // "Sans Serif bold 12" gives name "Sans Serif", style "bold" and size 12. Fewer than
            // three tokens yields null, and a non-numeric last token throws NumberFormatException.
            String[] values = font.split(" ");
            if (values.length < 3) {
                return null;
            } else {
                String size = values[values.length - 1];
                String style = values[values.length - 2];
                // handle font names with spaces
                String name = values[0];
                for (int i = 1; i < values.length - 2; i++) {
                    name += (" " + values[i]);
                }

                Font xmlFont = new Font(name, Font.Style.fromString(style), Integer.parseInt(size));
                // A font equal to the widget default is reported as null, so callers only store
                // fonts that differ from it.
                if (!Objects.equal(xmlFont, AbstractWidget.getDefaultFont())) {
                    return xmlFont;
                }

                return null;
            }
        }
    }

    /**
     * The entityId attribute becomes the entity id and the element text becomes the field id;
     * getEntityId matches on the text part.
     */
    static FieldReference readField(Element fieldEl) {
        return new FieldReference(fieldEl.attributeValue("entityId"), fieldEl.getText());
    }

    static FieldReference readFieldOrNull(Element parent) {
        if (parent == null) {
            return null;
        }
        Element fieldEl = parent.element("field");
        if (fieldEl != null) {
            return readField(fieldEl);
        } else {
            return null;
        }
    }

    /**
     * widgetEl must have a designerHandle child. Returns null when there is no settings element,
     * otherwise that element's one child; zero or several children raise AssertionError.
     */
    static Element getSettingsElement(final Element widgetEl) {
        Element designerHandle = widgetEl.element("designerHandle");
        Element settingsEl = designerHandle.element("settings");
        Element widgetSettingsEl = null;
        if (settingsEl != null) {
            List<?> elements = settingsEl.elements();
            if (elements.size() != 1) {
                throw new AssertionError("Illegal number of elements for " + designerHandle
                        + ": " + elements.size());
            }
            widgetSettingsEl = (Element) elements.get(0);
        }
        return widgetSettingsEl;
    }

    /**
     * Every child of boundFields is taken in document order, whatever its name; when boundFields
     * is missing the result is an empty, modifiable list.
     */
    static List<? extends FieldReference> readBoundFields(Element widgetEl) {
        Element designerHandle = widgetEl.element("designerHandle");
        List<FieldReference> result = Lists.newArrayList();
        Element boundFields = designerHandle.element("boundFields");
        if (boundFields != null) {
            List<Element> fieldsEls = boundFields.elements();
            for(Element fieldEl : fieldsEls) {
                result.add(new FieldReference(fieldEl.attributeValue("entityId"), fieldEl.getText()));
            }
        }
        return result;
    }

    /**
     * Re-reads the bound fields on every call and returns the entity id of the first field whose
     * id matches, or null when none does.
     */
    static String getEntityId(final Element widgetEl, final String fieldId) {
        List<? extends FieldReference> boundFields = IjcReaderUtils.readBoundFields(widgetEl);
        for (FieldReference boundField : boundFields) {
            if (boundField.getFieldId().equals(fieldId)) {
                return boundField.getEntityId();
            }
        }
        return null;
    }

    private static boolean isBorderSideHidden(Element parentEl, String sideName) {
        return pi(parentEl, sideName, -1).intValue() == 0;
    }

    /**
     * PanelWidgetReader uses this as the fallback when a group has no borderSize attribute.
     */
    static int getDefaultBorderSize(final int formVersion) {
        // if schemaVersion is 1 then default panel border size should be 0
        return formVersion == 1 ? 0 : 5;
    }

}
