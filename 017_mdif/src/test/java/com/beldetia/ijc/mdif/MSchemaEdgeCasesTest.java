/*
 * Exercises the in-memory schema in edge cases, each test building its own schema either from the
 * IJCMockito fixture or from a bare MSchema plus entity builders. The tests cover lists and views
 * owned by a user other than the caller, id lookups of new lists and queries, a relationship data
 * provider that reads related ids through a custom root data provider, relationship creation
 * through new-type options and through a builder, and per-field column options. The only shared
 * field is env, the environment handed to create calls; no other state passes between tests.
 */
package com.beldetia.ijc.mdif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.beldetia.ijc.mdif.builders.EntityDataBuilder;
import com.beldetia.ijc.mdif.builders.IJCMockito;
import com.beldetia.ijc.mdif.builders.RelationshipBuilder;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.util.DFUser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * In-memory schema edge cases: other users' items, lookups by id, related ids, relationships and
 * field options.
 */
public class MSchemaEdgeCasesTest {

    /**
     * Environment passed to the create calls; JUnit builds a new test instance per method, so each
     * test gets a fresh one.
     */
    private final MEnvironment env = new MEnvironment();

    @Test
    public void anotherUsersListIsRenamedAndDeleted() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        MSchema schema = ijc.getSchema();
        DFEntity root = ijc.getRootEntity();
        // The mock answers only getUsername; the list below is owned by the plain string "bob", so
        // the per-user lookup has to match it through this username.
        DFUser bob = Mockito.mock(DFUser.class);
        Mockito.when(bob.getUsername()).thenReturn("bob");
        // The schema call takes the owner as a string and has no caller argument, so the list
        // belongs to bob no matter who runs the call.
        schema.createDFList(root.getIdField(), "L", null, null, Arrays.asList(1), "bob", DFFeedback.DEV_NULL);
        DFList list = schema.getListsForUser(root, bob).get(0);
        assertEquals("bob", ((MList) list).getOwner());
        // Rename and delete take no owner argument; the count staying at 1 shows that renaming
        // neither duplicates the item nor detaches it from bob.
        schema.renameDFItem(list, "L2", DFFeedback.DEV_NULL);
        assertEquals(1, schema.getListsForUser(root, bob).size());
        schema.deleteDFItem(list, DFFeedback.DEV_NULL);
        assertTrue(schema.getListsForUser(root, bob).isEmpty());
        // createView only builds the view, and addViewForUser files it under bob; deleting it must
        // then remove it from bob's views.
        MView view = MView.createView(ijc.getDataTree(), "v");
        schema.addViewForUser(view, "bob");
        schema.deleteDFItem(view, DFFeedback.DEV_NULL);
        assertTrue(!schema.getViewsForUser(ijc.getDataTree(), bob).contains(view));
    }

    @Test
    public void createdListAndQueryAreFoundById() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().mockIJC();
        MSchema schema = ijc.getSchema();
        // The list is built on the int field rather than the id field; create calls return the new
        // item's id as a string.
        String listId = schema.createDFList(ijc.getIntField(), "L", null, null, Arrays.asList(1), "bob", DFFeedback.DEV_NULL);
        String queryId = schema.createDFQuery(ijc.getDataTree(), DFTermExpression.ALL_DATA, "Q", null, "bob", DFFeedback.DEV_NULL);
        // Each id resolves through findItemById with its own item class, lists and queries alike.
        assertEquals(listId, schema.findItemById(listId, DFList.class).getId());
        assertEquals(queryId, schema.findItemById(queryId, DFQuery.class).getId());
    }

    @Test
    public void relatedIdsReadTheSourceField() {
        // The withChildWithStringRel option adds the child vertex whose incoming edge supplies the
        // relationship direction used below.
        IJCMockito.MockIJC ijc = IJCMockito.builder().withChildWithStringRel().mockIJC();
        final MEntity root = ijc.getRootEntity();
        // a provider that returns only the fields asked for, as a database does
        root.setDataProvider(new MEntityDataProvider(root) {
            @Override
            public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, com.im.commons.progress.DFEnvironmentRO e) {
                // A fresh map per call, keyed by each requested id, with one entry per requested
                // field.
                Map<Comparable<?>, Map<String, Object>> rows = new HashMap<>();
                for (Comparable<?> id : ids) {
                    Map<String, Object> row = new HashMap<>();
                    for (DFField f : fields) {
                        // Every row answers "www" for the text field and null for any other field,
                        // so what the relationship provider sees depends on which fields it
                        // requests.
                        row.put(f.getId(), f == ijc.getTextField() ? "www" : null);
                    }
                    rows.put(id, row);
                }
                return rows;
            }
        });
        DFRelationship.Direction dir = ijc.getChildVertexWithStringRel().getIncomingEdge().getRelationshipDir();
        // Related ids of root row 1, with a null filter and no sort; the expected [1] is reached
        // with the overridden root provider in place, which returns null for every field except
        // the text field.
        assertEquals(Arrays.asList(1), new MRelationDataProvider(dir).getRelatedIds(1, null, SortDirective.EMPTY));
    }

    @Test
    public void relationshipsAreNamedAndKeptInTheSchema() throws Throwable {
        MSchema schema = new MSchema("s");
        DFEntity a = EntityBuilder.newStandardEntity(schema, "A").buildEntity();
        DFEntity b = EntityBuilder.newStandardEntity(schema, "B").buildEntity();
        // Takes the first new-type the relationships collection offers and casts its options, so
        // the test relies on that first type creating relationships with NewRelationship options.
        DFNewType<DFRelationship> nt = schema.getRelationships().getNewTypes().get(0);
        DFNewTypeWellKnownOptions.NewRelationship o = (DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions();
        o.setSrcField(a.getIdField());
        o.setDstField(b.getIdField());
        // The name is set before create; create returns a collection, and its first element is the
        // new relationship.
        o.setNewDFItemNameSafe("A-B");
        DFRelationship rel = nt.create(env).iterator().next();
        assertEquals("A-B", rel.getName());
        // Name lookup returns the very instance create produced, so the relationship is kept in
        // the schema and not only returned.
        assertSame(rel, schema.getRelationships().findItemByName("A-B"));
        // The builder makes a one-to-many relationship from B's id to A's; findItemById then
        // accepts its name "B-A", so for this builder the given name also serves as the id.
        DFRelationship rel2 = RelationshipBuilder.createRelationship(schema, b.getIdField(), a.getIdField(), "B-A",
                DFRelationship.Type.ONE_TO_MANY, false, env);
        assertSame(rel2, schema.getRelationships().findItemById("B-A"));
    }

    @Test
    public void fieldOptionsDoNotLeakIntoTheNextField() throws Throwable {
        MSchema schema = new MSchema("s");
        DFEntity e = EntityBuilder.newStandardEntity(schema, "E").buildEntity();
        // A length of -1 for the next field must give the default column length of 100, not the
        // 500 set here; that shows options do not carry over from one create call to the next.
        DFField wide = DFFields.createTextField(e, "Wide", "W", 500, env);
        DFField plain = DFFields.createTextField(e, "Plain", "P", -1, env);
        assertEquals(500, column(wide).getLength());
        assertEquals(100, column(plain).getLength());
        // The column name is taken from the argument given to createTextField.
        assertEquals("P", column(plain).getColumnName());
    }

    @Test
    public void unknownFieldMessageQuotesTheName() throws Throwable {
        MSchema schema = new MSchema("s");
        DFEntity e = EntityBuilder.newStandardEntity(schema, "E").buildEntity();
        // fail() guards the case where no exception is thrown; an unknown field name must surface
        // as a NullPointerException whose message quotes the name.
        try {
            EntityDataBuilder.newEntityDataBuilder(e).fields("Nope");
            fail();
        } catch (NullPointerException ex) {
            assertEquals("Field with name 'Nope' was not found.", ex.getMessage());
        }
    }

    /**
     * First column of the field's DB capability; the text fields built here each map to one
     * column.
     */
    private static DBFieldCapability.DBColumn column(DFField f) {
        return DIFUtilities.findCapability(f, DBFieldCapability.class).getColumns().get(0);
    }
}
