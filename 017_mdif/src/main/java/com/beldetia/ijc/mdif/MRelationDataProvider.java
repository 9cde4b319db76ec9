/*
 * Resolves related record ids for one direction of a relationship by matching field values rather
 * than stored links. For a master id it reads the source field value through the source entity's
 * data provider. It then asks the destination entity's provider for ids whose destination field
 * equals that value, optionally narrowed by a filter. Both providers come from the schema data
 * provider of the source field's entity, and all reads use the DEV_NULL environment.
 */
package com.beldetia.ijc.mdif;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.SortDirective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MRelationDataProvider implements DFRelationDataProvider {

    private final DFRelationship.Direction relationshipDir;
    private final MField srcField;
    private final MField dstField;

    public MRelationDataProvider(final DFRelationship.Direction relationshipDir) {
        this.relationshipDir = relationshipDir;
        // Both fields must be MField instances; any other DFField implementation fails here with
        // ClassCastException.
        this.srcField = (MField) relationshipDir.getSrcField();
        this.dstField = (MField) relationshipDir.getDestField();
    }

    @Override
    public DFLockable getLockable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DFSchemaDataProvider getSchemaDataProvider() {
        return srcField.getEntity().getSchema().getDataProvider();
    }

    @Override
    public DFRelationship.Direction getRelationshipDir() {
        return relationshipDir;
    }

    @Override
    public List<? extends Comparable<?>> getRelatedIds(final Comparable<?> masterId, final DFTermExpression filter, final SortDirective sort) {
        final DFEntityDataProvider srcEdp = getSchemaDataProvider().getEntityDataProvider(srcField.getEntity());
        final Map<Comparable<?>, Map<String, Object>> srcData = srcEdp.getData(Collections.singletonList(masterId), Collections.singleton(srcField), DFEnvironmentRO.DEV_NULL);
        // The master id must exist in the source data. With assertions disabled, a missing id
        // throws NullPointerException on the next line instead.
        assert srcData.get(masterId) != null : "No data for masterId = " + masterId;
        final Object srcFieldValue = srcData.get(masterId).get(srcField.getId());
        // A null source value relates to nothing, so the result is an empty immutable list rather
        // than a query for null.
        if (srcFieldValue != null) {
            final DFEntityDataProvider dstEdp = getSchemaDataProvider().getEntityDataProvider(dstField.getEntity());
            final List<? extends Comparable<?>> dstIds = dstEdp.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, dstField, (String)null, srcFieldValue), sort, DFEnvironmentRO.DEV_NULL);
            if (filter == null) {
                return dstIds;
            }
            // Runs the filter as a separate query over the whole destination entity and intersects
            // the two lists. Example: dstIds [3, 1, 2] and filterIds [2, 5, 3] give [3, 2],
            // keeping the dstIds order and so the sort.
            final List<? extends Comparable<?>> filterIds = dstEdp.queryForIds(filter, sort, DFEnvironmentRO.DEV_NULL);
            final List<Comparable<?>> result = new ArrayList<Comparable<?>>(dstIds);
            // The HashSet makes each membership check constant time instead of scanning filterIds.
            result.retainAll(new HashSet<Object>(filterIds));
            return result;
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public void addRelation(final Comparable<?> idMaster, final Set<? extends Comparable<?>> idDetail, final DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeRelation(final Comparable<?> idMaster, final Set<? extends Comparable<?>> removeIDs, final DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addDFRelationDataListener(final DFRelationDataListener listener) {
    }

    @Override
    public void removeDFRelationDataListener(final DFRelationDataListener listener) {
    }
}
