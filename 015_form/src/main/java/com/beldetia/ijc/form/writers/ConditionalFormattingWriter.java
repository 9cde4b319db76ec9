/*
 * Writes a conditional-formatting classifier as a classifier element holding its bin sets and its
 * expression sets. Before writing, checkIntegrityOf removes from the classifier itself every
 * expression set whose bin set is null or missing from the classifier, whose default bin lies
 * outside its bin set, or whose expressions use bins outside it, logging a warning for each.
 * Writing therefore changes the object passed in. Bin sets come first, each with its bins and
 * their formatter colours and font. The expression sets follow and refer to bins and bin sets by
 * id only.
 */
package com.beldetia.ijc.form.writers;

import com.im.ijc.cf.api.CFBin;
import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.api.CFExpression;
import com.im.ijc.cf.api.CFExpressionSet;
import com.im.ijc.cf.api.CFFormatter;
import com.jamesmurty.utils.XMLBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ConditionalFormattingWriter extends IjcXmlWriter {

    private static final Logger LOG
            = Logger.getLogger(ConditionalFormattingWriter.class.getName());

    ConditionalFormattingWriter(XMLBuilder b) {
        super(b);
    }

    /**
     * A null classifier writes nothing and returns b unchanged, so an absent formatting can be
     * passed in directly.
     */
    XMLBuilder write(CFClassifier classifier) {
        if (classifier == null) {
            return b;
        }
        // The check must run before writing, since the expression sets refer to bins and bin sets
        // only by id, and an inconsistent set would otherwise be written with ids that point
        // nowhere.
        checkIntegrityOf(classifier);
        b = b.e("classifier");
        writeBinSets(classifier.getBinSets());
        writeExpressionsSets(classifier.getExpressionsSets());
        b = b.up();
        return b;
    }

    private void writeBinSets(List<? extends CFBinSet> binSets) {
        b = b.e("binSets");
        for (CFBinSet binSet : binSets) {
            b = b
                    .e("binset")
                    .a("display-name", binSet.getDisplayName())
                    .a("id", binSet.getId())
                    .e("bins");
            for (CFBin bin : binSet.getBins()) {
                b = b
                        .e("bin")
                        .a("display-name", bin.getDisplayName())
                        .a("id", bin.getId());
                // Each bin needs a formatter here, because it is read without a null check;
                // colours and font are turned into text by colorToString and fontToString.
                CFFormatter formatter = bin.getFormatter();
                b = b.e("formatter");
                aNull("background", colorToString(formatter.getBackground()));
                aNull("foreground", colorToString(formatter.getForeground()));
                aNull("font", fontToString(formatter.getFont()));
                // Closes formatter and bin, so b is back on bins.
                b = b
                        .up()
                        .up();
            }
            // Closes bins and binset, so b is back on binSets.
            b = b
                    .up()
                    .up();
        }
        // Closes binSets, leaving b on classifier for the expression sets.
        b = b.up();
    }

    private void writeExpressionsSets(List<CFExpressionSet> expressionsSets) {
        b = b.e("expressionSets");
        for (CFExpressionSet exprSet : expressionsSets) {
            // checkIntegrityOf has already removed the sets whose bin set is null, so
            // getBinSet().getId() has a bin set to read. Field type and operator are written with
            // toString.
            b = b
                    .e("cfexpressionset")
                    .a("id", exprSet.getId())
                    .a("binset-id", exprSet.getBinSet().getId())
                    .a("default-bin-id", exprSet.getDefaultBin().getId())
                    .a("display-name", exprSet.getDisplayName())
                    .a("field-type", exprSet.getFieldType().toString());
            b = b.e("expressions");
            for (CFExpression expr : exprSet.getExpressions()) {
                b = b.e("cfexpression")
                        .a("bin-id", expr.getBin().getId())
                        .a("operator", expr.getOperator().toString())
                        .e("values");
                // Each value element is created from b without reassigning it, so b stays on
                // "values". A Float or Double becomes "float", an Integer "integer", a String
                // "string" and a Date "date" in epoch milliseconds. Values of any other type
                // produce no element.
                for (Object value : expr.getValues()) {
                    if (value instanceof Float || value instanceof Double) {
                        b.e("float").text(value.toString());
                    } else if (value instanceof Integer) {
                        b.e("integer").text(value.toString());
                    } else if (value instanceof String) {
                        b.e("string").text(value.toString());
                    } else if (value instanceof Date) {
                        b.e("date").text(String.valueOf(((Date) value).getTime()));
                    }
                }
                // Closes values and cfexpression, so b is back on expressions.
                b = b
                        .up()
                        .up();
            }
            // Closes expressions and cfexpressionset, so b is back on expressionSets.
            b = b
                    .up()
                    .up();
        }
        b = b.up();
    }

    /**
     * Collects the sets to drop in a HashSet and removes them only after the loop, so the list
     * being iterated is never modified during iteration and each set is removed once.
     */
    private void checkIntegrityOf(CFClassifier classifier) {
        Set<CFExpressionSet> toDelete = new HashSet<>();
        for (CFExpressionSet expressionSet : classifier.getExpressionsSets()) {
            CFBinSet binSet = expressionSet.getBinSet();
            // A null bin set and a bin set absent from the classifier both drop the whole
            // expression set; continue skips the remaining checks for it.
            if (binSet == null) {
                LOG.log(Level.WARNING, "Null binset {0} for expressionset {1}",
                        new Object[] {binSet, expressionSet});
                toDelete.add(expressionSet);
                continue;
            }
            if (!classifier.getBinSets().contains(binSet)) {
                LOG.log(Level.WARNING, "Missing binset {0} for expressionset {1}",
                        new Object[] {binSet, expressionSet});
                toDelete.add(expressionSet);
                continue;
            }
            CFBin defaultBin = expressionSet.getDefaultBin();
            // The default bin must belong to the expression set's own bin set.
            if (!binSet.contains(defaultBin)) {
                LOG.log(Level.WARNING, "Missing default-bin {0} in binset {1} for expressionset {2}",
                        new Object[] {defaultBin, binSet, expressionSet});
                toDelete.add(expressionSet);
                continue;
            }
            // One expression whose bin lies outside the bin set is enough to drop the set, and
            // break stops checking the rest. For example, with three expressions where the second
            // uses a bin from another bin set, the set is removed and the third is never examined.
            for (CFExpression expression : expressionSet.getExpressions()) {
                CFBin bin = expression.getBin();
                if (!binSet.contains(bin)) {
                    LOG.log(Level.WARNING,
                            "Missing bin {0} in binset {1} for expression {2} "
                                    + "in expressionset {3}",
                            new Object[] {bin, binSet, expression, expressionSet});
                    toDelete.add(expressionSet);
                    break;
                }
            }
        }
        // Removal goes through classifier.removeExpressionSet, so the caller's classifier loses
        // these sets, not only the written XML.
        for (CFExpressionSet expressionSet : toDelete) {
            LOG.log(Level.WARNING, "Deleting inconsistent expressionset {0}", new Object[] {expressionSet});
            classifier.removeExpressionSet(expressionSet);
        }
    }

}
