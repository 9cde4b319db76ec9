/*
 * Stateless lookups over the framework's items: capabilities by class, the lock guarding a schema,
 * entity, data provider or relation, a value convertor chosen from a data type capability, new
 * types matched by type id or by capabilities, an entity's vertex in a data tree, and a field by
 * database column. The lock lookups delegate to each other, so an entity ends at its schema's lock
 * and a relationship at its source entity's data provider lock. When nothing matches, the lookups
 * return null rather than throw.
 */
package com.im.df.api.util;

import com.beldetia.ijc.data.convertors.DataConvertorUtils;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewType;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Helpers over the data framework API.
 */
public final class DIFUtilities {

    private DIFUtilities() {
    }

    /**
     * The first capability of the item that is an instance of the given class, or null.
     */
    public static <T> T findCapability(DFItem item, Class<T> capabilityClass) {
        // Capabilities are checked in the order the item gives them, and an instance of a subtype
        // counts, so the first one fitting the class wins.
        for (Object cap : item.getCapabilities()) {
            if (capabilityClass.isInstance(cap)) {
                return capabilityClass.cast(cap);
            }
        }
        return null;
    }

    /**
     * The lock guarding changes of the schema's structure.
     */
    public static DFLockable getLockable(DFSchema schema) {
        return schema.getLockable();
    }

    /**
     * Changes of an entity's structure are changes of its schema's structure.
     */
    public static DFLockable getLockable(DFEntity entity) {
        return getLockable(entity.getSchema());
    }

    public static DFLockable getLockable(DFEntityDataProvider edp) {
        return edp.getLockable();
    }

    /**
     * Links of a relationship are data of its source entity, guarded by that entity's lock.
     */
    public static DFLockable getLockable(DFRelationDataProvider rdp) {
        // The path runs from the relationship's source field to its entity, then to that entity's
        // data provider and its lock.
        return getLockable(DFEntityDataProviders.find(rdp.getRelationshipDir().getSrcField().getEntity()));
    }

    /**
     * The convertor to the value class of fields with the given data type capability. Values of
     * other kinds (structures, binary data) are kept as they are given.
     */
    public static DFDataConvertor findConvertorFor(Class<? extends DFFieldDataTypeCapability> capabilityClass) {
        final Class<?> target;
        // The checks run in this order, so a capability class implementing several of these
        // interfaces gets the first target listed, integer before float.
        if (DFFieldIntegerCapability.class.isAssignableFrom(capabilityClass)) {
            target = Integer.class;
        } else if (DFFieldFloatCapability.class.isAssignableFrom(capabilityClass)) {
            target = Double.class;
        } else if (DFFieldBooleanCapability.class.isAssignableFrom(capabilityClass)) {
            target = Boolean.class;
        } else if (DFFieldDateCapability.class.isAssignableFrom(capabilityClass)) {
            target = Date.class;
        } else if (DFFieldTextCapability.class.isAssignableFrom(capabilityClass)
                || DFFieldTextArrayCapability.class.isAssignableFrom(capabilityClass)
                || DFFieldURLCapability.class.isAssignableFrom(capabilityClass)) {
            target = String.class;
        } else {
            // Anything unmatched, such as a structure or binary capability, gets a convertor that
            // returns the value unchanged and ignores the options.
            return (value, options) -> value;
        }
        // The options are ignored here too; for DFFieldURLCapability, for example, the target is
        // String, so every value goes to DataConvertorUtils.convert with String.class.
        return (value, options) -> DataConvertorUtils.convert(value, target);
    }

    /**
     * The first new type for the given use whose type id equals the given one, or null.
     */
    public static <E extends DFItem> DFNewType<E> findAppropriateNewType(List<DFNewType<E>> newTypes, boolean forAddingExistingItem, String type) {
        for (DFNewType<E> nt : newTypes) {
            // Both the use flag and the type id must match; the given type id must not be null,
            // since equals is called on it.
            if (nt.isForAddingExistingItem() == forAddingExistingItem && type.equals(nt.getType())) {
                return nt;
            }
        }
        return null;
    }

    /**
     * The first new type for the given use offering all the required capabilities and none of
     * the excluded ones (null for none), or null.
     */
    public static <E extends DFItem> DFNewType<E> findFirstAppropriateNewType(List<DFNewType<E>> newTypes, boolean forAddingExistingItem,
            Class[] requiredCapabilities, Class[] excludedCapabilities) {
        for (DFNewType<E> nt : newTypes) {
            if (nt.isForAddingExistingItem() != forAddingExistingItem) {
                continue;
            }
            boolean fits = true;
            // Every required capability must be offered; the array itself must be non-null because
            // it is looped over unchecked, while an empty array requires nothing.
            for (Class required : requiredCapabilities) {
                fits &= offers(nt, required);
            }
            if (excludedCapabilities != null) {
                // One offered excluded capability is enough to rule the new type out.
                for (Class excluded : Arrays.asList(excludedCapabilities)) {
                    fits &= !offers(nt, excluded);
                }
            }
            if (fits) {
                return nt;
            }
        }
        return null;
    }

    private static boolean offers(DFNewType<?> nt, Class capability) {
        for (Class c : nt.getCapabilityTypes()) {
            // A capability counts as offered when one of the type's capability types is that class
            // or a subtype of it, so requiring DFFieldDataTypeCapability accepts a type offering
            // DFFieldIntegerCapability.
            if (capability.isAssignableFrom(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The vertex of the entity in the tree below (and including) the given vertex, or null.
     */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex vertex, DFEntity entity) {
        // The search is depth first and checks each vertex before its children, so the first match
        // in edge order is returned.
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFDataTree.Vertex found = findEntityInDataTree(edge.getDestination(), entity);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The field of the entity stored in the named column (case ignored), or null.
     */
    public static DFField fieldForColumn(DFEntity entity, String columnName) {
        for (DFField field : entity.getFields().getItems()) {
            // Fields without a database capability are skipped; the first field having any column
            // of that name wins.
            DBFieldCapability cap = findCapability(field, DBFieldCapability.class);
            if (cap != null) {
                for (DBFieldCapability.DBColumn col : cap.getColumns()) {
                    if (columnName.equalsIgnoreCase(col.getColumnName())) {
                        return field;
                    }
                }
            }
        }
        return null;
    }
}
