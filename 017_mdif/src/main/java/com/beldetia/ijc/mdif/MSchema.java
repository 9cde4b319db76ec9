/*
 * An in-memory schema that serves the schema, database-capability and server-service interfaces
 * without a database. It holds four containers: entities, relationships, data trees and scripts.
 * Per-user views, lists, queries and export templates sit in multimaps keyed by a pair of
 * container id and username, and shared items sit in separate sets. The create methods give each
 * new item a random UUID and file it under its owner. The per-user getters merge that owner's
 * bucket with shared or data-tree items, and delete and rename rebuild the key from the item's
 * owner to find it again.
 */
package com.beldetia.ijc.mdif;

import com.beldetia.dif.db.util.DBNameUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.IJCRolesInfoService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFVisibilityRestriction;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.spi.friend.MetadataCapability;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MSchema extends MItem implements DFSchema, DBSchemaCapability, IJCServerService, IJCModificationServerService {

    private static final Logger LOG = Logger.getLogger(MSchema.class.getName());

    private final MContainer<DFEntity, DFSchema> entities;
    private final MContainer<DFRelationship, DFSchema> relationships;
    private final MContainer<DFDataTree, DFSchema> dataTrees;
    private final MContainer<DFScript, DFSchema> scripts;

    private MSchemaDataProvider dataProvider;
    private final DFLockable lockable;
    private final DFLockable userLockable;
    /**
     * Each key pairs a data tree id (an entity id for lists) with a username. ArrayListMultimap
     * keeps values in insertion order per key and accepts the same item twice under one key, so
     * the getters below deduplicate through sets.
     */
    private final ListMultimap<Pair<String, String>, DFView> multiUserViews = ArrayListMultimap.create();
    private final ListMultimap<Pair<String, String>, DFList> multiUserLists = ArrayListMultimap.create();
    private final ListMultimap<Pair<String, String>, DFQuery> multiUserQueries = ArrayListMultimap.create();
    private final ListMultimap<Pair<String, String>, DFExportTemplate> multiUserExportTemplates = ArrayListMultimap.create();
    /**
     * Items shared with every user are merged into each user's list and query results but kept
     * apart from the per-user buckets, so deleting an item must clear both places.
     */
    private final Set<DFQuery> sharedQueries = new HashSet<>();
    private final Set<DFList> sharedLists = new HashSet<>();
    private final Set<DFExportTemplate> sharedExportTemplates = new HashSet<>();
    /**
     * Plain lists searched in order, so lookups by id, hash or user and type return the earliest
     * matching entry.
     */
    private final List<ConnectCustomItemInfo> connectCustomItems = new ArrayList<>();
    private final List<StructureIdMappingInfo> structureMappings = new ArrayList<>();

    public MSchema(final String id) {
        super(id);
        // Both lockables exist from construction and are never replaced, so callers may hold on to
        // the returned instances.
        this.lockable = new MLockable("lockable for schema " + id);
        this.userLockable = new MLockable("user lockable for schema" + id);
        this.entities = MContainer.createEntitiesContainter(this);
        this.relationships = MContainer.createRelationships(this);
        this.dataTrees = MContainer.createDataTreesContainter(this);
        this.scripts = MContainer.createScripts(this);

        // Registers a roles capability that maps each of four roles to its authority string, plus
        // a metadata capability; getCapabilities hands out copies of this list.
        this.dfCapabilities.add((IJCRolesInfoService) () -> ImmutableMap.of(Roles.USER, Roles.USER.getAuthority(), Roles.EDIT_DATA, Roles.EDIT_DATA.getAuthority(), Roles.EDIT_SCHEMA, Roles.EDIT_SCHEMA.getAuthority(), Roles.ADMIN, Roles.ADMIN.getAuthority()));
        this.dfCapabilities.add(new MetadataCapability());
    }

    @Override
    public DFContainer<DFEntity> getEntities() {
        return entities;
    }

    public MContainer<DFEntity, DFSchema> getMEntities() {
        return entities;
    }

    @Override
    public DFContainer<DFRelationship> getRelationships() {
        return relationships;
    }

    public MContainer<DFRelationship, DFSchema> getMRelationships() {
        return relationships;
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    public MContainer<DFDataTree, DFSchema> getMDataTrees() {
        return dataTrees;
    }

    @Override
    public <E extends DFItem> E findItemById(String id, Class<E> filter) {
        try {
            // isAssignableFrom is true when filter is the listed type or one of its supertypes, so
            // branch order matters: a broad filter that fits several branches is only searched in
            // the first one it fits.
            if (filter.isAssignableFrom(DFEntity.class)) {
                return (E) entities.findItemById(id);
            } else if (filter.isAssignableFrom(DFRelationship.class)) {
                return (E) relationships.findItemById(id);
            } else if (filter.isAssignableFrom(DFDataTree.class)) {
                return (E) dataTrees.findItemById(id);
            } else if (filter.isAssignableFrom(DFScript.class)) {
                // Schema-level scripts are tried first; only on a miss is each data tree's own
                // script container searched, in data-tree order.
                DFScript item = scripts.findItemById(id);
                if (item != null) {
                    return (E) item;
                }
                for (DFDataTree dataTree : dataTrees.getItems()) {
                    item = (DFScript) dataTree.getScripts().findItemById(id);
                    if (item != null) {
                        return (E) item;
                    }
                }
                return null;
            } else if (filter.isAssignableFrom(DFField.class)) {
                // Fields live inside entities, so every entity's field container is scanned until
                // one holds the id.
                for (DFEntity entity : entities.getItems()) {
                    DFField item = (DFField) entity.getFields().findItemById(id);
                    if (item != null) {
                        return (E) item;
                    }
                }
                return null;
            } else if (filter.isAssignableFrom(DFList.class)) {
                for (DFEntity entity : entities.getItems()) {
                    DFList item = (DFList) entity.getLists().findItemById(id);
                    if (item != null) {
                        return (E) item;
                    }
                }
                // After the entity containers, the per-user lists of all users are searched, so a
                // user-created list is found by id whoever owns it.
                return (E) multiUserLists.values().stream().filter(l -> l.getId().equals(id)).findFirst().orElse(null);
            } else if (filter.isAssignableFrom(DFView.class)) {
                // Only the data trees' view containers are searched here; per-user views added
                // through addViewForUser are reached only when a data tree's container also holds
                // them.
                for (DFDataTree dataTree : dataTrees.getItems()) {
                    DFView item = (DFView) dataTree.getViews().findItemById(id);
                    if (item != null) {
                        return (E) item;
                    }
                }
                return null;
            } else if (filter.isAssignableFrom(DFQuery.class)) {
                for (DFDataTree dataTree : dataTrees.getItems()) {
                    DFQuery item = (DFQuery) dataTree.getQueries().findItemById(id);
                    if (item != null) {
                        return (E) item;
                    }
                }
                // As with lists, a miss in the data trees falls through to every user's queries;
                // export templates match no branch and give null.
                return (E) multiUserQueries.values().stream().filter(q -> q.getId().equals(id)).findFirst().orElse(null);
            }
        } catch (ClassCastException ex) {
            return null;
        }

        return null;
    }

    @Override
    public DFSchemaDataProvider getDataProvider() {
        // Created on first call and reused afterwards; setDataProvider replaces it, and passing
        // null makes the next call build a fresh one.
        if (dataProvider == null) {
            dataProvider = new MSchemaDataProvider(this);
        }
        return dataProvider;
    }

    public void setDataProvider(MSchemaDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public DFSchemaProvider getSchemaProvider() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public DFLockable getUserLockable() {
        return userLockable;
    }

    @Override
    public DFLockable getUserLockable(DFUserItem item) {
        // The item is not consulted: every user item shares the single user lockable.
        return userLockable;
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    @Override
    public DFSchema getSchema() {
        return this;
    }

    @Override
    public Set<DBDatabaseInfo.DatabaseOperation> getUnsupportedDatabaseOperations() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxTableNameLength() {
        // Table, column and index names all report the same fixed limit of 32.
        return 32;
    }

    @Override
    public int getMaxColumnNameLength() {
        return 32;
    }

    @Override
    public int getMaxIndexNameLength() {
        return 32;
    }

    @Override
    public String[] getAllTableNames() {
        return getAllTableNames(null);
    }

    @Override
    public String[] getAllTableNames(String dbSchemaName) {
        List<String> names = new ArrayList<>();
        // Only the default, unnamed database schema is answered, matching isSupportingDBSchemas
        // returning false.
        if (dbSchemaName == null) {
            for (DFEntity ent : entities.getItems()) {
                // Every entity in the container must be an MEntity; only the table part of its
                // qualified name is collected, and entities without a table name are skipped.
                MEntity me = (MEntity) ent;
                SchemaQualifiedName tableName = me.getTableName();
                if (tableName != null) {
                    names.add(tableName.getTable());
                }
            }
            return names.toArray(new String[names.size()]);
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getManagedTables() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getManagedTables(String dbSchemaName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<DBTableInfo> getAllManagedTableInfos() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getSystemTables() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo getTableInfo(String schemaPlusTable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo getTableInfo(SchemaQualifiedName schemaPlusTable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo getTableInfo(String dbSchemaName, String tableName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String[] getAllViewNames() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String[] getAllViewNames(String dbSchemaName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean claimTableOwnership(SchemaQualifiedName tableName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBType getDatabaseType() {
        // The reported database type is fixed and does not depend on the entities held.
        return DBType.MYSQL;
    }

    @Override
    public SchemaQualifiedName[] getConstraintNames() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDefaultDBSchemaName() {
        return null;
    }

    @Override
    public String[] getExtraSchemas() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String[] getAllSchemas() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo[] getAllTableInfos() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBTableInfo[] getAllViewInfos() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setExtraSchemas(List<String> dbSchemas, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSupportingDBSchemas() {
        return false;
    }

    @Override
    public SchemaInfo.PerformanceMode getPerformanceMode() {
        // Both current and previous mode are always EAGER, and setPerformanceMode below stores
        // nothing, so a set is never visible here.
        return SchemaInfo.PerformanceMode.EAGER; // TODO do sg more reasonable
    }

    @Override
    public SchemaInfo.PerformanceMode getPreviousPerformanceMode() {
        return SchemaInfo.PerformanceMode.EAGER; // TODO do sg more reasonable
    }

    @Override
    public void setPerformanceMode(final SchemaInfo.PerformanceMode performanceMode, DFEnvironmentRW env) {
    }

    @Override
    public void removeTable(final String dbSchemaName, final String tableName, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<DFView> getViewsForUser(DFDataTree dataTree, DFUser user) {
        return getAllViewsForUser(dataTree, user);
    }

    @Override
    public List<DFView> getViewsForUser(DFUser user) {
        // A linked set keeps the first position of each view and drops duplicates across data
        // trees, e.g. a view returned for trees A and B appears once, at A's position.
        Set<DFView> views = Sets.newLinkedHashSet();
        for (DFDataTree dataTree : dataTrees.getItems()) {
            views.addAll(getViewsForUser(dataTree, user));
        }
        return ImmutableList.copyOf(views);
    }

    @Override
    public List<DFView> getAllViewsForUser(DFDataTree dataTree, DFUser user) {
        Set<DFView> views = Sets.newLinkedHashSet();
        // The user's own views come first, then the tree's container views; a view in both keeps
        // its earlier, per-user position. Guava's get returns an empty list for an unknown key, so
        // a user with no views still gets the container views.
        views.addAll(multiUserViews.get(Pair.of(dataTree.getId(), user.getUsername())));
        views.addAll(dataTree.getViews().getItems());
        return ImmutableList.copyOf(views);
    }

    @Override
    public void addViewForUser(DFView view, String user) {
        // Setting the owner here keeps getOwner equal to the user in the key, which deleteDFItem
        // and renameDFItem rely on to rebuild that key.
        if (view instanceof SharedMItem) ((SharedMItem) view).setOwner(user);
        multiUserViews.put(Pair.of(view.getDataTree().getId(), user), view);
    }

    @Override
    public List<DFList> getListsForUser(DFEntity entity, DFUser user) {
        // The user's lists for this entity are merged with every shared list, and shared lists are
        // not filtered by entity; the HashSet drops duplicates and leaves the result order
        // undefined.
        Set<DFList> set = new HashSet<>(multiUserLists.get(Pair.of(entity.getId(), user.getUsername())));
        set.addAll(sharedLists);
        return ImmutableList.copyOf(set);
    }

    @Override
    public List<DFList> getAllListsForUser(DFEntity entity, DFUser user) {
        // Builds exactly the same result as getListsForUser.
        Set<DFList> set = new HashSet<>(multiUserLists.get(Pair.of(entity.getId(), user.getUsername())));
        set.addAll(sharedLists);
        return ImmutableList.copyOf(set);
    }

    @Override
    public void addListForUser(DFList list, String user) {
        if (list instanceof SharedMItem) ((SharedMItem) list).setOwner(user);
        multiUserLists.put(Pair.of(list.getEntity().getId(), user), list);
    }

    @Override
    public List<DFQuery> getQueriesForUser(DFDataTree dataTree, DFUser user) {
        // Logs the whole query multimap at INFO on every read, so log size grows with the number
        // of stored queries.
        LOG.log(Level.INFO, "reading queries for user: {0}, dataTree: {1}, queries: {2}", new Object[]{user.getUsername(), dataTree.getId(), multiUserQueries});
        // Same merge as for lists: the user's queries for this data tree plus every shared query,
        // deduplicated, in no defined order.
        Set<DFQuery> set = new HashSet<>(multiUserQueries.get(Pair.of(dataTree.getId(), user.getUsername())));
        set.addAll(sharedQueries);
        return ImmutableList.copyOf(set);
    }

    @Override
    public List<DFQuery> getAllQueriesForUser(DFDataTree dataTree, DFUser user) {
        LOG.log(Level.INFO, "reading queries for user {0}, dataTree {1}, queries: {2}", new Object[]{user.getUsername(), dataTree.getId(), multiUserQueries});
        Set<DFQuery> set = new HashSet<>(multiUserQueries.get(Pair.of(dataTree.getId(), user.getUsername())));
        set.addAll(sharedQueries);
        return ImmutableList.copyOf(set);
    }

    @Override
    public void addQueryForUser(DFQuery query, String user) {
        LOG.log(Level.INFO, "adding query {0}, for user {1}, queries before: {2}", new Object[]{query, user, multiUserQueries});
        // No owner is set here; MQuery.create receives the owner, so the key rebuilt on delete or
        // rename matches only if that owner equals this user.
        multiUserQueries.put(Pair.of(query.getDataTree().getId(), user), query);
        LOG.log(Level.INFO, "  queries after: {0}", new Object[]{multiUserQueries});
    }

    @Override
    public List<DFExportTemplate> getExportTemplatesForUser(DFDataTree dataTree, DFUser user) {
        // Always empty, whatever createDFExportTemplate or shareDFItemWithAll have stored.
        return Collections.emptyList();
    }

    @Override
    public List<DFPythonScript> getPythonScriptsForUser(DFDataTree dataTree, DFUser user) {
        return Collections.emptyList();
    }

    @Override
    public String createDFList(DFField field, String newDFItemName, List<String> usedNames, String description, List<?> values, String owner, DFFeedback feedback) {
        // The id is a fresh random UUID rather than one derived from the name, so two lists with
        // the same name still get distinct ids.
        String listId = UUID.randomUUID().toString();

        final DBNameUtils.DefaultValidator validator;
        // When names are already taken they are handed to the validator so normalizeName can
        // produce a name clear of them; otherwise the validator only applies the list naming
        // rules.
        if (usedNames != null && !usedNames.isEmpty()) {
            validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST, usedNames.toArray(new String[usedNames.size()]), true);
        } else {
            validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST);
        }
        newDFItemName = validator.normalizeName(newDFItemName);

        MList list = MList.createList(listId, newDFItemName, field.getEntity(), field, values);
        // Registration goes through addListForUser so the owner is set and the list lands under
        // the key of the field's entity and the owner.
        addListForUser(list, owner);

        return listId;
    }

    @Override
    public String createDFQuery(DFDataTree dataTree, DFTermExpression expression, String newDFItemName, String description, String owner, DFFeedback feedback) {
        String queryId = UUID.randomUUID().toString();
        // The name is set exactly as given, without the normalization applied to lists.
        MQuery query = MQuery.create(queryId, dataTree, expression, owner);
        query.setName(newDFItemName);
        addQueryForUser(query, owner);
        return queryId;
    }

    @Override
    public String createDFExportTemplate(DFDataTree dataTree, String name, String description, String owner, DFExportTemplateContent content) {
        String id = UUID.randomUUID().toString();
        // The template records its owner, which deleteDFItem and renameDFItem later use to find
        // its multimap key.
        MExportTemplate template = new MExportTemplate(owner, id, dataTree, content);
        template.setName(name);
        addExportTemplateForUser(template, owner);
        return id;
    }

    @Override
    public String createDFPythonScript(DFDataTree dataTree, String description, String owner, DFPythonScriptContent content) {
        throw new UnsupportedOperationException("Creating Python scripts is not supported");
    }

    private void addExportTemplateForUser(MExportTemplate template, String user) {
        LOG.log(Level.INFO, "adding export template {0}, for user {1}, templates before: {2}", new Object[]{template, user, multiUserExportTemplates});
        // Keyed by the template's data tree id and the user; templates stored here are reached
        // only through delete and rename, since the per-user getter returns nothing.
        multiUserExportTemplates.put(Pair.of(template.getDataTree().getId(), user), template);
        LOG.log(Level.INFO, "  templates after: {0}", new Object[]{multiUserExportTemplates});
    }

    @Override
    public void deleteDFItem(DFItem item, DFFeedback feedback) {
        // Each supported type is removed from its owner's bucket and from its shared set, so a
        // shared item disappears for every user at once. The remove(key, value) call drops one
        // occurrence and does nothing if the key no longer matches the item's owner.
        if (item instanceof MQuery) {
            MQuery query = (MQuery) item;
            multiUserQueries.remove(Pair.of(query.getDataTree().getId(), query.getOwner()), item);
            sharedQueries.remove(query);
        } else if (item instanceof MList) {
            MList list = (MList) item;
            multiUserLists.remove(Pair.of(list.getEntity().getId(), list.getOwner()), item);
            sharedLists.remove(list);
        } else if (item instanceof MExportTemplate) {
            MExportTemplate template = (MExportTemplate) item;
            multiUserExportTemplates.remove(Pair.of(template.getDataTree().getId(), template.getOwner()), item);
            sharedExportTemplates.remove(template);
        } else if (item instanceof MView) {
            MView view = (MView) item;
            // Views have no shared set, but they may also live in the data tree's container, so
            // they are removed from there as well.
            multiUserViews.remove(Pair.of(view.getDataTree().getId(), view.getOwner()), item);

            view.getDataTree().getViews().remove(view, true, new MEnvironment());
        } else {
            // Any other item type, including relationships and entities, is rejected, and nothing
            // is removed.
            throw new UnsupportedOperationException("Not supported yet for: " + item.getClass());
        }
    }

    @Override
    public void renameDFItem(DFItem item, String newName, DFFeedback feedback) {
        if (item instanceof MQuery) {
            MQuery query = (MQuery) item;
            // The item is taken out and put back under the same key, so after renaming it sits
            // last in its owner's list; an item that was not stored ends up added. Views are not
            // handled and throw.
            multiUserQueries.remove(Pair.of(query.getDataTree().getId(), query.getOwner()), item);
            query.setName(newName);
            multiUserQueries.put(Pair.of(query.getDataTree().getId(), query.getOwner()), query);
        } else if (item instanceof MList) {
            MList list = (MList) item;
            multiUserLists.remove(Pair.of(list.getEntity().getId(), list.getOwner()), item);
            list.setName(newName);
            multiUserLists.put(Pair.of(list.getEntity().getId(), list.getOwner()), list);
        } else if (item instanceof MExportTemplate) {
            MExportTemplate template = (MExportTemplate) item;
            multiUserExportTemplates.remove(Pair.of(template.getDataTree().getId(), template.getOwner()), item);
            template.setName(newName);
            multiUserExportTemplates.put(Pair.of(template.getDataTree().getId(), template.getOwner()), template);
        } else {
            throw new UnsupportedOperationException("Not supported yet: " + item.getClass());
        }
    }

    @Override
    public void shareDFItemWithAll(DFItem item, DFFeedback feedback) {
        // Sharing adds to a set, so sharing the same item twice has no further effect; the item
        // also stays in its owner's bucket.
        if (item instanceof DFQuery) {
            sharedQueries.add((DFQuery) item);
        } else if (item instanceof DFList) {
            sharedLists.add((DFList) item);
        } else if (item instanceof DFExportTemplate) {
            sharedExportTemplates.add((DFExportTemplate) item);
        } else {
            throw new UnsupportedOperationException("Not supported item type: " + item.getClass());
        }

        // Feedback is finished only when sharing succeeded; an unsupported type throws before it
        // is reached.
        feedback.finish();
    }

    @Override
    public List<DFCapability> getCapabilities() {
        List<DFCapability> list;
        // The copy is taken while holding the capabilities list's lock, and callers get their own
        // list that later changes do not affect.
        synchronized (dfCapabilities) {
            list = new ArrayList<>(dfCapabilities);
        }
        return list;
    }

    @Override
    public void setNullPositionAfterOrdering(NullPositionAfterOrdering newNullPositionAfterOrdering, DFEnvironmentRW env) {
        //not supported in this mock implementation
    }

    @Override
    public NullPositionAfterOrdering getNullPositionAfterOrdering() {
        return DBSchemaCapability.NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT;
    }

    @Override
    public List<StructureIdMappingInfo> getMatchingStructures(String structureHash) {
        // Returns a new list of all mappings whose hash equals the argument, or an empty list when
        // none match.
        return structureMappings.stream().filter(structureIdMappingInfo -> structureIdMappingInfo.getStructureHash().equals(structureHash)).collect(Collectors.toList());
    }

    @Override
    public StructureIdMappingInfo getStructureById(String id) {
        return structureMappings.stream().filter(structureIdMappingInfo -> structureIdMappingInfo.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public void addStructureIdMapping(StructureIdMappingInfo structure) {
        structureMappings.add(structure);
    }

    @Override
    public void addConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo) {
        connectCustomItems.add(connectCustomItemInfo);
    }

    @Override
    public void updateConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo) {
        // findFirst completes the stream before the list is changed, so removing and re-adding
        // inside ifPresent does not disturb iteration. The replacement moves to the end of the
        // list, and an id with no existing entry is ignored rather than added.
        connectCustomItems.stream().filter(item -> item.getId().equals(connectCustomItemInfo.getId())).findFirst().ifPresent(item -> {
            connectCustomItems.remove(item);
            connectCustomItems.add(connectCustomItemInfo);
        });
    }

    @Override
    public ConnectCustomItemInfo getConnectCustomItem(String username, String type) {
        // Both type and username must match; because addConnectCustomItem does not check for
        // duplicates, the earliest added entry wins.
        return connectCustomItems.stream().filter(i -> i.getType().equals(type) && i.getUsername().equals(username)).findFirst().orElse(null);
    }

    @Override
    public DFContainer<DFVisibilityRestriction> getVisibilityRestrictions() {
        // Returns null rather than an empty container, so callers must check for null.
        return null;
    }

    @Override
    public void addApiKey(ApiKeyInfo apiKeyInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateApiKey(ApiKeyInfo apiKeyInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteApiKey(String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<ApiKeyInfo> getApiKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


}
