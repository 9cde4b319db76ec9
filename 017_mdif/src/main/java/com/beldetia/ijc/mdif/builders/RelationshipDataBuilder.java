/*
 * Collects many-to-many link data between fields of two different entities in one schema and
 * writes it through the schema's relationship data provider. The constructor checks the fields and
 * finds the direction of an existing MANY_TO_MANY relationship that joins them. That direction
 * selects the provider. addRelation calls only gather values in memory, one set per key. Nothing
 * is written until perform, which takes a lock and creates an environment. It then sends each key
 * with its set, and finally finishes the feedback and releases the lock.
 */
package com.beldetia.ijc.mdif.builders;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.util.DIFUtilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to create relationship entry
 *
 */
public final class RelationshipDataBuilder {

    private final DFRelationDataProvider relationshipDataProvider;
    private final DFSchema schema;
    private final DFField srcField;
    private final DFField destField;

    /**
     * Keys map to sets, so a value added twice for one key is stored once.
     */
    private final Map<Comparable, Set<Comparable<?>>> relations = Maps.newHashMap();

    private RelationshipDataBuilder(DFField srcField, DFField destField) {
        // Both checks throw IllegalStateException before any lookup is done.
        Preconditions.checkState(srcField.getEntity().getSchema().equals(destField.getEntity().getSchema()),
                "The fields are not from the same schema");
        Preconditions.checkState(!srcField.getEntity().equals(destField.getEntity()),
                "The fields are from the same entity");
        this.schema = srcField.getEntity().getSchema();
        this.srcField = srcField;
        this.destField = destField;
        // Fails with NullPointerException when no MANY_TO_MANY direction joins these two fields in
        // this order.
        DFRelationship.Direction rel = Preconditions.checkNotNull(findDirection(), "The relationship was not found");
        this.relationshipDataProvider = schema.getDataProvider().getRelationshipDataProvider(rel);
    }

    public static RelationshipDataBuilder create(DFField srcField, DFField destField) {
        return new RelationshipDataBuilder(srcField, destField);
    }

    public static RelationshipDataBuilder create(DFEntity srcEntity, String srcField,
                                                 DFEntity destEntity, String destField) {
        DFField src = findField(srcEntity, srcField);
        DFField dest = findField(destEntity, destField);
        return create(src, dest);
    }

    private static DFField findField(DFEntity entity, String field) {
        // Lookup by id comes first; the name is tried only when no id matches.
        DFField f = entity.getFields().findItemById(field);
        if (f == null) {
            f = entity.getFields().findItemByName(field);
        }
        return Preconditions.checkNotNull(f, "The field is not found");
    }

    private DFRelationship.Direction findDirection() {
        for (DFRelationship rel : schema.getRelationships().getItems()) {
            // Relationships of any other type are skipped, so a one-to-many link between the same
            // fields is never used.
            if (!DFRelationship.Type.MANY_TO_MANY.equals(rel.getRelationshipType())) {
                continue;
            }
            // The first relationship, in schema order, with a matching direction wins; forward is
            // tested before reverse.
            if (is(rel.getForward())) {
                return rel.getForward();
            }
            if (is(rel.getReverse())) {
                return rel.getReverse();
            }
        }
        return null;
    }

    private boolean is(DFRelationship.Direction dir) {
        // Order matters: with srcField B.x and destField A.y, only a direction running from B.x to
        // A.y matches.
        return dir.getSrcField().equals(srcField) && dir.getDestField().equals(destField);
    }

    /**
     * Values for a repeated key merge. For example, adding (1, [10, 11]) and then (1, [11, 12])
     * leaves key 1 with {10, 11, 12}.
     */
    public RelationshipDataBuilder addRelation(Comparable key, Collection<? extends Comparable<?>> values) {
        Set<Comparable<?>> rel = getRelations(key);
        rel.addAll(values);
        return this;
    }

    public <C extends Comparable<C>> RelationshipDataBuilder addRelation(Comparable key, C... values) {
        return addRelation(key, Arrays.<Comparable<?>>asList(values));
    }

    public void perform() {
        // A null lock or environment raises NullPointerException before any data is sent.
        DFLock relLock = Preconditions.checkNotNull(DIFUtilities.getLockable(relationshipDataProvider).obtainLock("Add relational data"),
                "Problem while creating the lock");
        DFEnvironmentRW env = Preconditions.checkNotNull(EnvUtils.createDefaultEnvironmentRW(relLock, relLock.getReason(), false),
                "Problem while creating the environment");
        try {
            // The map is not cleared afterwards, so calling perform again sends the same entries
            // again.
            for (Map.Entry<Comparable, Set<Comparable<?>>> e : relations.entrySet()) {
                relationshipDataProvider.addRelation(e.getKey(), e.getValue(), env);
            }
        } finally {
            // This runs even when addRelation throws, so the feedback is finished and the lock is
            // released either way.
            env.getFeedback().finish();
            relLock.release();
        }
    }

    /**
     * Creates and stores an empty set the first time a key is seen; later calls return that same
     * set.
     */
    private Set<Comparable<?>> getRelations(Comparable key) {
        Set<Comparable<?>> rel = relations.get(key);
        if (rel == null) {
            rel = Sets.newHashSet();
            relations.put(key, rel);
        }
        return rel;
    }


}
