/*
 * Creates a relationship between two fields and returns it. For an MSchema the relationship is
 * built directly and added to that schema's own relationship list. For any other schema, a
 * relationship new type is chosen from the schema's offered new types to match the requested
 * relationship type. Its options are then filled with the fields, name and constraint flag, and it
 * is created in the given environment.
 */
package com.beldetia.ijc.mdif.builders;

import com.beldetia.ijc.mdif.MRelationship;
import com.beldetia.ijc.mdif.MSchema;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

/**
 * This class contains helper(s) to create relationship.
 *
 */
public final class RelationshipBuilder {

    private RelationshipBuilder() {
    }

    public static DFRelationship createRelationship(DFSchema schema, DFField src, DFField dst,
                                                    String name, DFRelationship.Type type, boolean dbConstraints,
                                                    DFEnvironmentRW env) {
        // This branch ignores dbConstraints and env; the relationship exists only in the MSchema's
        // list.
        if (schema instanceof MSchema) {
            MRelationship rel = MRelationship.createRelationShip(name, src, dst, type);
            ((MSchema) schema).getMRelationships().add(rel);
            return rel;
        }
        // a one-to-many relationship is created as many-to-one with swapped fields
        boolean o2m = DFRelationship.Type.ONE_TO_MANY.equals(type);

        DFNewType<DFRelationship> nt = findRelationshipNewType(schema,
                o2m ? DFRelationship.Type.MANY_TO_ONE : type,
                DFNewTypeWellKnownOptions.NewRelationship.class);

        DFNewTypeWellKnownOptions.NewRelationship nto = (DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions();

        // Example: ONE_TO_MANY from A.id to B.aid is requested as MANY_TO_ONE with source B.aid
        // and destination A.id.
        nto.setSrcField(o2m ? dst : src);
        nto.setDstField(o2m ? src : dst);
        nto.setNewDFItemNameSafe(name);
        nto.setCreateConstraints(dbConstraints);
        // Creation yields a collection; only its first item is returned.
        return nt.create(env).iterator().next();
    }

    private static DFNewType<DFRelationship> findRelationshipNewType(DFSchema schema, DFRelationship.Type type,
                                                                     Class<? extends DFNewTypeWellKnownOptions.NewRelationship> clazz) {
        // The first new type whose options are of the given class and whose relationship type
        // equals the requested one is returned.
        for (DFNewType<DFRelationship> rel : schema.getRelationships().getNewTypes()) {
            if (clazz.isInstance(rel.getOptions())) {
                if (clazz.cast(rel.getOptions()).getRelType().equals(type)) {
                    return rel;
                }
            }
        }
        // Reached when no offered new type matches.
        return null;
    }
}
