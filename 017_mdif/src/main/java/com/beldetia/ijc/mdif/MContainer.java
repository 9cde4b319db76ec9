/*
 * Holds an ordered list of child items of one kind under a parent item, together with the new-type
 * descriptors that can create such children. Static factories build containers for fields,
 * entities, data trees, lists, views, queries, scripts and relationships, each filled with the new
 * types that kind supports. Type identifier strings are built from a shared prefix; for fields, a
 * field kind is joined by a hash to a capability implementation name. Adding or removing an item
 * snapshots the list before and after. When the parent is an MItem, both snapshots are reported
 * through its property change under the container's property name.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MContainer<E extends DFItem, P extends DFItem> implements DFContainer<E> {

    /**
     * Insertion order is kept and duplicates are allowed; add never checks for an existing item
     * with the same id or name.
     */
    private final List<E> items = new ArrayList<E>();

    /**
     * Filled from the constructor's varargs and, in the factories, by direct adds after
     * construction, because each new type needs a reference to the container it belongs to.
     */
    private final List<DFNewType<E>> newTypes = new ArrayList<DFNewType<E>>();

    private final P parent;

    /**
     * Used as the property name of every change event, for example "fields" or "entities", so
     * listeners on the parent can tell which child list changed.
     */
    private final String itemsPropertyName;

    private static final String IJC_IMPL_PREFIX = "IJC_Default_Implementation_v1_";

    private static final String FIELD_STANDARD = IJC_IMPL_PREFIX + "DBStandardField";

    private static final String FIELD_CHEMICAL_TERMS = IJC_IMPL_PREFIX + "DBChemicalTermsField";

    private static final String HASH = "#";

    private static final String FIELD_CAPABILITY_INTEGER = IJC_IMPL_PREFIX + "DBIntegerImpl";

    private static final String FIELD_CAPABILITY_TEXT = IJC_IMPL_PREFIX + "DBTextImpl";

    private static final String FIELD_CAPABILITY_TEXT_ARRAY = IJC_IMPL_PREFIX + "DBTextArrayImpl";

    private static final String FIELD_CAPABILITY_FLOAT = IJC_IMPL_PREFIX + "DBFloatField";

    private static final String FIELD_CAPABILITY_BOOLEAN = IJC_IMPL_PREFIX + "DBBooleanImpl";

    private static final String FIELD_CAPABILITY_DATE = IJC_IMPL_PREFIX + "DBDateImpl";

    private static final String FIELD_CAPABILITY_BINARY = IJC_IMPL_PREFIX + "DBBinaryImpl";

    private static final String FIELD_DYNAMIC_URL = IJC_IMPL_PREFIX + "DBDynamicURLField";

    /**
     * Worked example: this joins the standard field kind and the integer capability name with a
     * hash, giving
     * IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl.
     */
    private static final String FIELD_STANDARD_INTEGER = FIELD_STANDARD + HASH + FIELD_CAPABILITY_INTEGER;

    private static final String FIELD_STANDARD_TEXT = FIELD_STANDARD + HASH + FIELD_CAPABILITY_TEXT;

    private static final String FIELD_STANDARD_TEXT_ARRAY = FIELD_STANDARD + HASH + FIELD_CAPABILITY_TEXT_ARRAY;

    private static final String FIELD_STANDARD_FLOAT = FIELD_STANDARD + HASH + FIELD_CAPABILITY_FLOAT;

    private static final String FIELD_STANDARD_BOOLEAN = FIELD_STANDARD + HASH + FIELD_CAPABILITY_BOOLEAN;

    private static final String FIELD_STANDARD_DATE = FIELD_STANDARD + HASH + FIELD_CAPABILITY_DATE;

    private static final String FIELD_STANDARD_URL_DYN = FIELD_STANDARD + HASH + FIELD_DYNAMIC_URL;

    private static final String FIELD_STANDARD_BINARY = FIELD_STANDARD + HASH + FIELD_CAPABILITY_BINARY;

    /**
     * Chemical terms fields reuse the same capability names as standard fields and differ only in
     * the part before the hash.
     */
    private static final String FIELD_CHEMICAL_TERMS_INTEGER = FIELD_CHEMICAL_TERMS + HASH + FIELD_CAPABILITY_INTEGER;

    private static final String FIELD_CHEMICAL_TERMS_TEXT = FIELD_CHEMICAL_TERMS + HASH + FIELD_CAPABILITY_TEXT;

    private static final String FIELD_CHEMICAL_TERMS_FLOAT = FIELD_CHEMICAL_TERMS + HASH + FIELD_CAPABILITY_FLOAT;

    private static final String FIELD_CHEMICAL_TERMS_BOOLEAN = FIELD_CHEMICAL_TERMS + HASH + FIELD_CAPABILITY_BOOLEAN;

    private static final String ENTITY_TYPE_STANDARD = IJC_IMPL_PREFIX + "DBEntityStandard";

    private static final String ENTITY_TYPE_JCHEMBASE = IJC_IMPL_PREFIX + "DBEntityJChemBase";

    private static final String DATA_TREE_STANDARD = IJC_IMPL_PREFIX + "DataTree";
    
    private static final String GRID_VIEW_STANDARD = IJC_IMPL_PREFIX + "GridView";

    private static final String FORM_VIEW_STANDARD = IJC_IMPL_PREFIX + "FormView";

    /**
     * Unlike the other identifiers, this one is not built from IJC_IMPL_PREFIX and carries its own
     * full prefix.
     */
    private static final String RELATIONSHIP_TYPE_DB = "IJC_Default_Implementation_v2_DBStandardRelationship";

    /**
     * A null property name or parent fails at once with NullPointerException from Preconditions.
     * The new types passed here are copied into the container's own list.
     */
    public MContainer(String itemsPropertyName, P parent, DFNewType<E>... newTypes) {
        Preconditions.checkNotNull(itemsPropertyName);
        Preconditions.checkNotNull(parent);
        this.itemsPropertyName = itemsPropertyName;
        this.parent = parent;
        this.newTypes.addAll(Arrays.asList(newTypes));
    }

    @Override
    public List<DFNewType<E>> getNewTypes() {
        // Returns the live list, so callers that add to it change which types this container
        // offers.
        return newTypes;
    }

    public P getParent() {
        return parent;
    }

    public boolean isDeleteAllowed(E itemToRemove) {
        return true;
    }

    /**
     * Both snapshots are copies, so listeners get fixed before and after lists that later changes
     * to items do not alter.
     */
    public void add(E e) {
        List<E> old = Lists.newArrayList(items);
        items.add(e);
        fireChange(old, Lists.newArrayList(items));
    }

    @Override
    public void remove(E itemToRemove, boolean destroyArtefacts, DFEnvironmentRW env) {
        List<E> old = Lists.newArrayList(items);
        items.remove(itemToRemove);
        fireChange(old, Lists.newArrayList(items));
    }

    public List<String> getAllItemIds() {
        List<String> ids = new ArrayList<String>();
        for (E item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Override
    public E findItemById(String id) {
        // Linear scan that returns the first item whose id equals the argument, or null when none
        // does; a null argument never matches.
        for (E item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public E findItemByName(String name) {
        // Same first-match linear scan as findItemById, comparing names instead, so duplicate
        // names resolve to the earliest added item.
        for (E item : items) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public List<E> getItems() {
        return items;
    }

    /**
     * Registers twelve field types: eight standard ones, including the dynamic URL type built by
     * MURLFieldNT, then four chemical terms types for integer, text, float and boolean. Float
     * fields use Double as value class, and both text and text array use String. The order of
     * these adds is the order getNewTypes returns.
     */
    public static MContainer<DFField, DFEntity> createFieldsContainter(DFEntity parent) {
        MContainer<DFField, DFEntity> container = new MContainer<DFField, DFEntity>("fields", parent);

        container.newTypes.add(new MStdFieldNT(DFFieldIntegerCapability.class, Integer.class, FIELD_STANDARD_INTEGER, container));
        container.newTypes.add(new MStdFieldNT(DFFieldFloatCapability.class, Double.class, FIELD_STANDARD_FLOAT, container));
        container.newTypes.add(new MStdFieldNT(DFFieldBooleanCapability.class, Boolean.class, FIELD_STANDARD_BOOLEAN, container));
        container.newTypes.add(new MStdFieldNT(DFFieldTextCapability.class, String.class, FIELD_STANDARD_TEXT, container));
        container.newTypes.add(new MStdFieldNT(DFFieldTextArrayCapability.class, String.class, FIELD_STANDARD_TEXT_ARRAY, container));
        container.newTypes.add(new MURLFieldNT(DFFieldURLCapability.class, String.class, FIELD_STANDARD_URL_DYN, container));
        container.newTypes.add(new MStdFieldNT(DFFieldDateCapability.class, Date.class, FIELD_STANDARD_DATE, container));

        container.newTypes.add(new MStdFieldNT(DFFieldBinaryCapability.class, byte[].class, FIELD_STANDARD_BINARY, container));

        container.newTypes.add(new MChemTermFieldNT(DFFieldIntegerCapability.class, Integer.class, FIELD_CHEMICAL_TERMS_INTEGER, container));
        container.newTypes.add(new MChemTermFieldNT(DFFieldTextCapability.class, String.class, FIELD_CHEMICAL_TERMS_TEXT, container));
        container.newTypes.add(new MChemTermFieldNT(DFFieldFloatCapability.class, Double.class, FIELD_CHEMICAL_TERMS_FLOAT, container));
        container.newTypes.add(new MChemTermFieldNT(DFFieldBooleanCapability.class, Boolean.class, FIELD_CHEMICAL_TERMS_BOOLEAN, container));

        return container;
    }

    /**
     * The JChemBase entity type offers the DB entity capability plus both JChem entity
     * capabilities, while the standard type offers only the DB entity capability.
     */
    public static MContainer<DFEntity, DFSchema> createEntitiesContainter(DFSchema parent) {
        MContainer<DFEntity, DFSchema> container = new MContainer<DFEntity, DFSchema>("entities", parent);
        container.newTypes.add(new MNewType("", ENTITY_TYPE_STANDARD, new Class[]{DBEntityCapability.class}, MStandardEntityNTO.class, container));
        container.newTypes.add(new MNewType("", ENTITY_TYPE_JCHEMBASE, new Class[]{DBEntityCapability.class, JChemEntityCapability.class, JChemBaseEntityCapability.class}, MJChemEntityNTO.class, container));
        return container;
    }

    public static MContainer<DFDataTree, DFSchema> createDataTreesContainter(DFSchema parent) {
        // The object built is an MDataTreeContainer rather than a plain MContainer, while the
        // declared type stays MContainer.
        MContainer<DFDataTree, DFSchema> container = new MDataTreeContainer("dataTrees", parent);
        container.newTypes.add(new MNewType("DataTree", DATA_TREE_STANDARD, new Class[0], MDataTreeNTO.class, container));
        return container;
    }

    /**
     * No new types are registered, so getNewTypes returns an empty list and lists can only be
     * added directly.
     */
    public static MContainer<DFList, DFEntity> createListsContainer(DFEntity parent) {
        MContainer<DFList, DFEntity> container = new MContainer<DFList, DFEntity>("lists", parent);
        return container;
    }

    public static MContainer<DFView, DFDataTree> creaViewsContainer(MDataTree parent) {
        MContainer<DFView, DFDataTree> container = new MContainer<DFView, DFDataTree>("views", parent);
        // Form and grid views share MViewNTO as options class and differ only in their label and
        // type identifier.
        container.newTypes.add(new MNewType("Form view", FORM_VIEW_STANDARD, new Class[0], MViewNTO.class, container));
        container.newTypes.add(new MNewType("Grid view", GRID_VIEW_STANDARD, new Class[0], MViewNTO.class, container));
        return container;
    }

    /**
     * Queries, and the scripts containers below, register no new types either.
     */
    static MContainer<DFQuery, DFDataTree> createQueriesContainer(MDataTree parent) {
        MContainer<DFQuery, DFDataTree> container = new MContainer<DFQuery, DFDataTree>("queries", parent);
        return container;
    }

    static MContainer<DFScript, DFDataTree> createScriptsContainer(MDataTree parent) {
        MContainer<DFScript, DFDataTree> container = new MContainer<DFScript, DFDataTree>("scripts", parent);
        return container;
    }

    static MContainer<DFRelationship, DFSchema> createRelationships(MSchema parent) {
        MContainer<DFRelationship, DFSchema> container = new MContainer<DFRelationship, DFSchema>("relationships", parent);
        container.newTypes.add(new MNewType("One-to-One relastionship", RELATIONSHIP_TYPE_DB, new Class[0], MRelationshipNTO.class, container));
        return container;
    }

    static MContainer<DFScript, DFSchema> createScripts(MSchema parent) {
        MContainer<DFScript, DFSchema> container = new MContainer<DFScript, DFSchema>("scripts", parent);
        return container;
    }

    /**
     * Events are sent only through an MItem parent; for any other parent type the change goes
     * unreported.
     */
    private void fireChange(List<E> old, List<E> newVals) {
        if (parent instanceof MItem) {
            ((MItem) parent).firePropertyChange(itemsPropertyName, old, newVals);
        }
    }

    @Override
    public void setItemsOrder(List<? extends E> items, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
