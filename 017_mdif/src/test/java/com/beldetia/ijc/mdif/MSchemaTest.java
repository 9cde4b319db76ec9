/*
 * Tests the in-memory schema end to end: creating and finding items through the DF factory
 * helpers, pick-list values, per-user lists, queries, views and export templates, entity data
 * changes with their listener events, result-set query, sort and selection, and relationship data,
 * locking and relational queries. Most tests start from IJCMockito's mocked schema, whose root
 * entity holds rows 1 to 5; expected values such as the new row id 6 follow from that data. The
 * user helper builds mock users for the per-user lookups, and env is passed to every mutating
 * call.
 */
package com.beldetia.ijc.mdif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.mdif.builders.IJCMockito;
import com.google.common.collect.ImmutableMap;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.util.DFUser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.mockito.Mockito;

public class MSchemaTest {

    private final MEnvironment env = new MEnvironment();

    /**
     * Each call returns a fresh mock that answers only getUsername, so per-user lookups cannot
     * depend on receiving the same user instance twice.
     */
    private static DFUser user(String name) {
        DFUser u = Mockito.mock(DFUser.class);
        Mockito.when(u.getUsername()).thenReturn(name);
        return u;
    }

    @Test
    public void createsAndFindsItemsThroughNewTypes() {
        MSchema schema = new MSchema("s");
        // Entity, then a text field of length 30 on column NAME, then a data tree rooted at that
        // entity, all made through the factory helpers with env.
        DFEntity e = DFEntities.createStandardEntity(schema, "Ent", env);
        DFField f = DFFields.createTextField(e, "Name", "NAME", 30, env);
        DFDataTree dt = DFDataTrees.createDataTree(e, "Tree", env);
        // findItemById returns the same instance for each item class: entity, field and data tree.
        assertSame(e, schema.findItemById(e.getId(), DFEntity.class));
        assertSame(f, schema.findItemById(f.getId(), DFField.class));
        assertSame(dt, schema.findItemById(dt.getId(), DFDataTree.class));
        assertSame(e, dt.getRootVertex().getEntity());
        // An entity's fields start with its id field, and new fields are appended after it in
        // creation order.
        assertEquals(Arrays.asList(e.getIdField(), f), e.getFields().getItems());
        assertSame(f, e.getFields().findItemByName("Name"));
        // A JChem entity made through the same helpers is recognised as one by isJChemEntity.
        assertTrue(DFEntities.isJChemEntity(DFEntities.createJChemEntity(schema, "Mols", env)));
    }

    @Test
    public void pickListValuesAreFixedOrLoadedByScript() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        DFFieldPickListCapability pickList = DIFUtilities.findCapability(ijc.getTextField(), DFFieldPickListCapability.class);
        // The script defines loadValues as a two-argument closure, and getValues returns that
        // closure's result.
        pickList.setLoaderScript("loadValues = { a, b -> ['x', 'y'] }", env);
        assertEquals(Arrays.asList("x", "y"), pickList.getValues());
        // Fixed values set after the script are returned in place of the script's output.
        pickList.setValues(Arrays.asList("a", "b"), env);
        assertEquals(Arrays.asList("a", "b"), pickList.getValues());
    }

    @Test
    public void perUserItemsAreCreatedFoundRenamedSharedAndDeleted() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        MSchema schema = ijc.getSchema();
        DFEntity root = ijc.getRootEntity();
        DFDataTree dt = ijc.getDataTree();
        // "Hits" is given as a name already in use, so the new list is named "Hits 2", as the
        // assertion below shows; it holds ids 1 and 2 and is owned by bob.
        String listId = schema.createDFList(root.getIdField(), "Hits", Arrays.asList("Hits"), null, Arrays.asList(1, 2), "bob", DFFeedback.DEV_NULL);
        List<DFList> bobs = schema.getListsForUser(root, user("bob"));
        assertEquals(1, bobs.size());
        assertEquals("Hits 2", bobs.get(0).getName());
        assertEquals(listId, bobs.get(0).getId());
        // A user who owns nothing and has nothing shared sees an empty list.
        assertTrue(schema.getListsForUser(root, user("ann")).isEmpty());
        // Query term: int field equals 2, with no extra argument for the field's context.
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, ijc.getIntField(), null, 2);
        schema.createDFQuery(dt, expr, "Q", null, "bob", DFFeedback.DEV_NULL);
        DFQuery q = schema.getQueriesForUser(dt, user("bob")).get(0);
        schema.renameDFItem(q, "Q2", DFFeedback.DEV_NULL);
        assertEquals("Q2", schema.getQueriesForUser(dt, user("bob")).get(0).getName());
        // Sharing with all makes the query visible to ann, and her result holds exactly that one
        // query.
        schema.shareDFItemWithAll(q, DFFeedback.DEV_NULL);
        assertEquals(Arrays.asList(q), schema.getQueriesForUser(dt, user("ann")));
        // Runs the export-template create path with null feedback; nothing below asserts on it.
        schema.createDFExportTemplate(dt, "T", null, "bob", null);
        MView view = MView.createView(dt, "v2");
        schema.addViewForUser(view, "bob");
        assertTrue(schema.getViewsForUser(dt, user("bob")).contains(view));
        schema.deleteDFItem(view, DFFeedback.DEV_NULL);
        assertFalse(schema.getViewsForUser(dt, user("bob")).contains(view));
        // The list is shared before deletion, so the checks below cover removal both from the
        // owner and from every other user.
        schema.shareDFItemWithAll(bobs.get(0), DFFeedback.DEV_NULL);
        schema.deleteDFItem(bobs.get(0), DFFeedback.DEV_NULL);
        assertTrue(schema.getListsForUser(root, user("bob")).isEmpty());
        // deleted shared items are gone for every user
        assertTrue(schema.getListsForUser(root, user("ann")).isEmpty());
        // Deleting the shared query likewise leaves ann with no queries for this tree.
        schema.deleteDFItem(q, DFFeedback.DEV_NULL);
        assertTrue(schema.getQueriesForUser(dt, user("ann")).isEmpty());
    }

    @Test
    public void entityDataChangesAreQueriedSortedAndNotified() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        DFEntityDataProvider edp = ijc.getRootEntity().getDataProvider();
        final List<String> events = new ArrayList<>();
        // The listener logs each event kind with its ids, so the final assertion checks both order
        // and content of notifications.
        edp.addDFEntityDataListener(new DFEntityDataListener() {
            public void rowsAdded(DFEntityDataEvent ev) { events.add("added " + ev.getIds()); }
            public void rowsUpdated(DFEntityDataEvent ev) { events.add("updated " + ev.getIds()); }
            public void rowsDeleted(DFEntityDataEvent ev) { events.add("deleted " + ev.getIds()); }
        });
        String intId = ijc.getIntField().getId();
        // Inserts a row whose int field is 2, with null as the second argument; the event log
        // shows the new id is 6, after rows 1 to 5.
        Comparable<?> id = edp.insert(ImmutableMap.<String, Object>of(intId, 2), null, env).getId();
        // The update values are a HashMap copy of the immutable literal, setting the int field of
        // the new row to 7.
        edp.update(Collections.singletonList(DFUpdateDescription.create(ijc.getRootEntity(), id, new HashMap<>(ImmutableMap.<String, Object>of(intId, 7)))), env);
        DFTermExpression eq7 = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, ijc.getIntField(), null, 7);
        // Only the updated row has the value 7, so the equality query returns just its id.
        assertEquals(Arrays.asList(id), edp.queryForIds(eq7, SortDirective.EMPTY, null));
        // Descending by the int field: the new row (7) sorts first, then the original rows 5 down
        // to 1, whose int values must fall as their ids do.
        assertEquals(Arrays.asList(id, 5, 4, 3, 2, 1), edp.queryForIds(DFTermExpression.ALL_DATA, SortDirective.create(ijc.getIntField(), false), null));
        // Deleting [6, 99] returns 1 because 99 does not exist, yet the delete event carries both
        // requested ids.
        assertEquals(1, edp.deleteIds(Arrays.asList(id, 99), env));
        assertEquals(Arrays.asList("added [6]", "updated [6]", "deleted [6, 99]"), events);
    }

    @Test
    public void resultSetAppliesQuerySelectionAndSort() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        DFResultSet rs = ijc.getResultSet();
        DFResultSet.VertexState vs = rs.getRootVertexState();
        // The sort is set before the query runs; descending by the float field gives ids 5 down to
        // 1.
        vs.setSort(SortDirective.create(ijc.getFloatField(), false), env);
        rs.applyQuery(DFTermExpression.ALL_DATA, env);
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), vs.getIds());
        // Selection is given as row positions 0 and 1, which are ids 5 and 4 under this sort.
        vs.setSelection(SelectionDescription.create(Arrays.asList(0, 1)), env);
        // After id 5 is removed only id 4 stays selected, so the selection follows ids rather than
        // positions.
        vs.removeIds(Arrays.asList(5), env);
        assertEquals(Arrays.asList(4), vs.getSelectedRowsIds());
        // A text equality query narrows the root to row 3; the child vertex state is then empty.
        rs.applyQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, ijc.getTextField(), null, "Value: 3"), env);
        assertEquals(Arrays.asList(3), vs.getIds());
        assertTrue(rs.getVertexState(ijc.getChildVertex()).getIds().isEmpty());
    }

    @Test
    public void relatedIdsLocksAndQueryForData() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().withGrandchild().mockIJC();
        MSchema schema = ijc.getSchema();
        // Related ids of row 4 along the child vertex's incoming edge, with no filter and no sort,
        // come back as [4].
        assertEquals(Arrays.asList(4), schema.getDataProvider()
                .getRelationshipDataProvider(ijc.getChildVertex().getIncomingEdge().getRelationshipDir()).getRelatedIds(4, null, SortDirective.EMPTY));
        // The schema's lockable holds one lock at a time: a second obtainLock while "one" is held
        // must throw AlreadyLockedException.
        DFLock lock = schema.getLockable().obtainLock("one");
        try {
            schema.getLockable().obtainLock("two");
            fail();
        } catch (AlreadyLockedException ex) {
            // expected
        }
        // After release the lock reports itself invalid and the lockable is no longer locked.
        lock.release();
        assertFalse(lock.isValid());
        assertFalse(schema.getLockable().isLocked());
        // One call reads fields of both the root and the grandchild vertex for rows 2 and 3; row
        // 3's grandchild float value is 13.5.
        RelationalData data = schema.getDataProvider().queryForData(ijc.getRootVertex(), Arrays.asList(2, 3),
                Arrays.asList(ijc.getTextField(), ijc.getGrandchildFloatField()), null);
        assertEquals(2, data.rowIds().size());
        assertEquals("Value: 3", data.value(3, ijc.getTextField().getId()));
        assertEquals(13.5, data.value(3, ijc.getGrandchildFloatField().getId()));
    }
}
