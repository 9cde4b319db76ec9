/*
 * Rebuilds a CFClassifier from the classifier element of an XML tree. read locates that element,
 * readBinSet restores each bin set with its bins and their colours and fonts, and readExpresion
 * then restores the expression sets. Bin sets are restored first because expression sets and their
 * expressions look up bin sets and bins by id on the same classifier instance. Attribute values
 * arrive as strings and are converted with Color.decode, Font.decode and the field type's
 * convertor.
 */
package com.beldetia.ijc.form.readers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.api.CFExpressionSet;
import com.im.ijc.cf.api.CFFieldType;
import com.im.ijc.cf.api.CFFormatter;
import com.im.ijc.cf.api.CFOperator;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

final class ConditionalFormattingReader {

    /**
     * Returns null when the root has no classifier child, so callers can treat conditional
     * formatting as optional. The binSets and expressionSets children are then read without null
     * checks, so a classifier element is expected to have both.
     */
    CFClassifier read(Element rootEl) {
        Element classifierEl = rootEl.element("classifier");
        if (classifierEl == null) {
            return null;
        }

        // Could be one more level of indirection
        Element innerClassifierEl = classifierEl.element("classifier");
        // A classifier nested directly inside a classifier is unwrapped, so a doubly wrapped
        // classifier gives the same result as a single one.
        if (innerClassifierEl != null) {
            classifierEl = innerClassifierEl;
        }


        CFClassifier cFClassifier = CFClassifier.createNewClassifier();

        // Order matters here: expression sets resolve their bin set through findBinSetById, which
        // only finds bin sets already restored by this call.
        readBinSet(classifierEl.element("binSets"), cFClassifier);
        readExpresion(classifierEl.element("expressionSets"), cFClassifier);

        return cFClassifier;
    }

    private void readBinSet(Element elementBinSets, CFClassifier cFClassifier) {

        List<Element> binSetList = elementBinSets.elements("binset");

        for (Element binSet : binSetList) {
            String displayName = binSet.attribute("display-name").getStringValue();
            String id = binSet.attribute("id").getStringValue();
            CFBinSet cfBinSet = cFClassifier.restoreBinSet(displayName, id);

            Element bins = binSet.element("bins");

            List<Element> binList = bins.elements("bin");

            for (Element bin : binList) {
                String binDisplayName = bin.attribute("display-name").getStringValue();
                String binId = bin.attribute("id").getStringValue();
                // Each of the three formatter attributes is optional; an absent one stays null and
                // becomes a null colour or font in the CFFormatter instead of a decoded value.
                Attribute attrBackground = bin.element("formatter").attribute("background");
                String binBackground = null;
                if (attrBackground != null) {
                    binBackground = attrBackground.getStringValue();
                }

                Attribute attrForeground = bin.element("formatter").attribute("foreground");
                String binForeground = null;
                if (attrForeground != null) {
                    binForeground = attrForeground.getStringValue();
                }

                Attribute attrFont = bin.element("formatter").attribute("font");
                String binFont = null;
                if (attrFont != null) {
                    binFont = attrFont.getStringValue();
                }

                // Color.decode parses an integer string such as "#FF0000" or "0xFF0000", and
                // Font.decode parses a name-style-size string such as "Dialog-BOLD-12".
                cfBinSet.restoreBin(binDisplayName, binId,
                        CFFormatter.create(binForeground == null ? null : Color.decode(binForeground),
                                binBackground == null ? null : Color.decode(binBackground),
                                binFont == null ? null : Font.decode(binFont)));
            }
        }
    }

    private void readExpresion(Element elementExpressionSets, CFClassifier cfClassifier) {
        List<Element> expressionSetList = elementExpressionSets.elements("cfexpressionset");

        for (Element expressionSet : expressionSetList) {
            String expressionSetId = expressionSet.attributeValue("id");
            String binSetId = expressionSet.attributeValue("binset-id");
            String defaultBinId = expressionSet.attributeValue("default-bin-id");
            String displayName = expressionSet.attributeValue("display-name");
            String fieldType = expressionSet.attributeValue("field-type");

            CFBinSet binSet = cfClassifier.findBinSetById(binSetId);

            // checkState throws IllegalStateException naming the id when binset-id matches no bin
            // set restored earlier.
            Preconditions.checkState(binSet != null,  "Cannot find bin-set with id: " + binSetId);

            // The default bin, and later each expression's bin, is looked up only within this
            // expression set's own bin set.
            CFExpressionSet cfExpressionSet =
                    cfClassifier.restoreExpressionSet(binSet, displayName, CFFieldType.valueOf(fieldType),
                            binSet.findBinById(defaultBinId), expressionSetId);

            List<Element> expressionList = expressionSet.element("expressions").elements("cfexpression");

            for (Element expression : expressionList) {
                String binId = expression.attribute("bin-id").getStringValue();
                String operator = expression.attribute("operator").getStringValue();
                // Every child of values is taken in document order, whatever its tag name. Its
                // text is converted with the convertor of the field type given to
                // restoreExpressionSet, so the operands match that field type.
                List<Element> valueElements = expression.element("values").elements();

                List<Object> valuesList = Lists.newArrayList();

                for (Element value : valueElements) {
                    String strValue = value.getText();
                    Object convertedValue = cfExpressionSet.getFieldType().getConvertor().convert(strValue);
                    valuesList.add(convertedValue);
                }

                // The converted operands go in as an Object array, together with the operator
                // named by the operator attribute and the target bin.
                cfExpressionSet.addExpression(CFOperator.valueOf(operator), valuesList.toArray(), binSet.findBinById(binId));

            }

        }
    }

}
