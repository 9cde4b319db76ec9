/*
 * Holds one expression set. Its bin set, field type and default bin are fixed at creation by
 * CFClassifier.restoreExpressionSet, and its CFExpression conditions grow in insertion order.
 * Conditions are only appended, never removed or reordered, and the list is handed out as an
 * unmodifiable live view.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered conditions over values of one field type that sort the values into the bins of a bin
 * set; values that meet no condition go to the default bin.
 */
public final class CFExpressionSet {

    private final String id;
    private final CFBinSet binSet;
    private final String displayName;
    private final CFFieldType fieldType;
    private final CFBin defaultBin;
    /**
     * Callers must keep each condition's bin within binSet and its values suited to fieldType;
     * addExpression checks neither.
     */
    private final List<CFExpression> expressions = new ArrayList<>();

    CFExpressionSet(CFBinSet binSet, String displayName, CFFieldType fieldType, CFBin defaultBin,
            String id) {
        this.binSet = binSet;
        this.displayName = displayName;
        this.fieldType = fieldType;
        this.defaultBin = defaultBin;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CFBinSet getBinSet() {
        return binSet;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CFFieldType getFieldType() {
        return fieldType;
    }

    public CFBin getDefaultBin() {
        return defaultBin;
    }

    /**
     * Appends a condition; conditions keep the order they were added in.
     */
    public void addExpression(CFOperator operator, Object[] values, CFBin bin) {
        // The CFExpression constructor copies the values array, so the caller may reuse the array
        // after this call.
        expressions.add(new CFExpression(operator, values, bin));
    }

    public List<CFExpression> getExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("binSet", binSet == null ? null : binSet.getId())
                .add("displayName", displayName)
                .add("fieldType", fieldType)
                .add("defaultBin", defaultBin == null ? null : defaultBin.getId())
                .add("expressions", expressions)
                .toString();
    }
}
