/*
 * Relationship item between a source and a destination field, exposed as two Direction objects.
 * Forward runs source to destination and reverse runs destination to source, both pointing back at
 * this relationship. Instances are built only through createRelationShip. MANY_TO_MANY
 * relationships get a join-table capability that derives its table, schema, column and foreign-key
 * names from the two fields' entities.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;

import java.util.Collections;
import java.util.List;

/**
 * Simple not thread save minimal MDIF-based {@link DFRelationship} implementation
 */
public final class MRelationship extends MItem implements DFRelationship {

    private final Direction forward;
    private final Direction reverse;
    private final Type relationshipType;

    private final DFField srcField;
    private final DFField dstField;

    private MRelationship(String id, Type relationshipType, DFField srcField, DFField dstField) {
        super(id);
        this.relationshipType = relationshipType;
        this.forward = new MRelationshipDirection(srcField, dstField, relationshipType, this, true);
        this.reverse = new MRelationshipDirection(dstField, srcField, relationshipType, this, false);

        // These must be assigned before the capability below is built, because its constructor
        // reads rel.srcField and rel.dstField.
        this.srcField = srcField;
        this.dstField = dstField;

        // Other relationship types get no join-table capability.
        if (Type.MANY_TO_MANY.equals(relationshipType)) {
            addCapability(new DBRelationshipMtoNImpl(this));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public DFItem.Handle<DFRelationship> getHandle() {
        return (DFItem.Handle<DFRelationship>) super.getHandle();
    }

    @Override
    public Direction getForward() {
        return forward;
    }

    @Override
    public Direction getReverse() {
        return reverse;
    }

    @Override
    public Type getRelationshipType() {
        return relationshipType;
    }

    public static MRelationship createRelationShip(String id, DFField srcField, DFField dstField, Type relationshipType) {
        MRelationship rel = new MRelationship(id, relationshipType, srcField, dstField);
        return rel;
    }

    // -------------------------------------------------------------------------
    private static class DBRelationshipMtoNImpl implements DBRelationshipMtoN {

        private final MRelationship rel;
        /**
         * Volatile so a name set through setJoinTableName is seen by other threads reading
         * getJoinTableName.
         */
        private volatile String jtName;

        /**
         * Builds the name from the field's schema name and entity name; the field's own name plays
         * no part.
         */
        private static SchemaQualifiedName getSchemaQualifiedName(DFField field) {
            return new SchemaQualifiedName(field.getEntity().getSchema().getName(), field.getEntity().getName());
        }

        DBRelationshipMtoNImpl(MRelationship rel) {
            this.rel = rel;
            // Default join table name: source entity ORDER and destination entity ITEM give
            // "ORDER_JT_ITEM".
            this.jtName = rel.srcField.getEntity().getName() + "_JT_" + rel.dstField.getEntity().getName();
        }

        @Override
        public String getJoinTableName() {
            return jtName;
        }

        @Override
        public String getJoinTableSchema() {
            // Always the source entity's schema, even when the destination entity lives in a
            // different schema.
            return rel.srcField.getEntity().getSchema().getName();
        }

        @Override
        public void setJoinTableName(String name, DFEnvironmentRW env) {
            jtName = name;
        }

        @Override
        public List<String> getSrcColumnNames() {
            // Fixed column names; each side of the join table has exactly one column.
            return Collections.singletonList("src");
        }

        @Override
        public List<String> getDestColumnNames() {
            return Collections.singletonList("dst");
        }

        @Override
        public SchemaQualifiedName getSourceFKName() {
            return getSchemaQualifiedName(rel.srcField);
        }

        @Override
        public SchemaQualifiedName getDestFKName() {
            return getSchemaQualifiedName(rel.dstField);
        }

        @Override
        public SchemaQualifiedName getFkName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean isPropertyEditable(String propertyName) {
            // Returns false for every property name.
            return false;
        }
    }

}
