/*
 * Builds a complete in-memory IJC model for tests: a schema whose root entity has generated rows,
 * a child entity joined one-to-one by id, and optionally a grandchild and a child joined by text
 * fields. It also builds a form view, vertex states with ids and selection, a two-item list and,
 * by default, a started ViewDataProvider. Builder only records flags through chained calls. Its
 * mockIJC() then creates entities, edges, fields, data and vertex states in a fixed order and
 * wraps the result in MockIJC. MockIJC resolves entities, vertices and fields on each call by
 * walking the data tree from the root vertex state. Separate static helpers return plain Mockito
 * mocks and argument matchers.
 */
package com.beldetia.ijc.mdif.builders;

import com.beldetia.ijc.mdif.MContainer;
import com.beldetia.ijc.mdif.MDFResultSet;
import com.beldetia.ijc.mdif.MDataTree;
import com.beldetia.ijc.mdif.MEntity;
import com.beldetia.ijc.mdif.MEnvironment;
import com.beldetia.ijc.mdif.MList;
import com.beldetia.ijc.mdif.MRelationship;
import com.beldetia.ijc.mdif.MSchema;
import com.beldetia.ijc.mdif.MView;
import com.google.common.collect.Maps;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.singletonList;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A general-purpose builder class to create a fully filled out instance of IJC entities along with their
 * relations and data.
 * <p>
 * A root entity with 5 records is created by default. The root entity has one child entity and a one-to-one
 * relationship is defined between the two. The child's contained records are related to the same records as their
 * parent.
 * First record of the root table will be selected by default.
 * <p>
 * See the fields of the builder class to see all the options that can applied to the construction of the entities.
 * The methods of the builder class configure the builder. All of them return the builder itself in order to allow
 * method cascading. After all necessary operations are performed on the builder, the mockIJC() method of the builder
 * must be called in order to create the entities and the MockIJC object that can be used to access them and to
 * assert their state.
 */
public final class IJCMockito {

    private IJCMockito() {}

    /**
     * Uses every builder default: five root rows with the first one selected, no grandchild and no
     * string-related child, initial data loading on, and a ViewDataProvider created and started.
     */
    public static MockIJC mockIJC() {
        return builder().mockIJC();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * These field display names are used both when the builder creates root fields and when
     * MockIJC looks fields up by name, so a rename here changes both sides together. Column names
     * are only passed at creation.
     */
    private static final String DATE_FIELD_NAME = "Date Field";
    private static final String DATE_COLUMN_NAME = "DATE_COL";
    private static final String INT_FIELD_NAME = "Integer Field";
    private static final String INT_COLUMN_NAME = "INT_COL";
    private static final String FLOAT_FIELD_NAME = "Float Field";
    private static final String FLOAT_COLUMN_NAME = "FLOAT_COL";
    private static final String TEXT_FIELD_NAME = "Text Field";
    private static final String TEXT_COLUMN_NAME = "TEXT_COL";
    /**
     * The URL field has no column constant because it is created as a dynamic URL field built from
     * the text field, not stored in a column.
     */
    private static final String URL_FIELD_NAME = "URL Field";
    private static final String BOOL_FIELD_NAME = "Boolean Field";
    private static final String BOOL_COLUMN_NAME = "BOOL_COL";
    private static final String LONG_FIELD_NAME = "Long Field";
    private static final String LONG_COLUMN_NAME = "LONG_COL";
    private static final String BINARY_FIELD_NAME = "Binary Field";
    private static final String BINARY_COLUMN_NAME = "BINARY_COL";

    /**
     * Collects options and builds the model in mockIJC(). The fields schema, dataTree and te are
     * assigned only inside mockIJC(), and the private helpers read them, so the helpers work only
     * during that call. Each call to mockIJC() starts over with a new environment and schema.
     */
    public static final class Builder {

        /**
         * Milliseconds per day: 1000 * 60 * 60 * 24 = 86,400,000. This fits in an int, so the
         * product does not overflow before it is widened to long.
         */
        private static final long ONE_DAY = 1000 * 60 * 60 * 24;

        private MSchema schema;
        private MDataTree dataTree;
        /**
         * Environment passed to every create, set and edge call, so all objects built in one
         * mockIJC() call share it.
         */
        private MEnvironment te;
        /**
         * Number of generated root rows, with ids 1 to rootVSSize. Child and grandchild rows are
         * generated with the same ids.
         */
        private int rootVSSize = 5;
        /**
         * Positions in the root vertex state to select. The default [0] selects the first row.
         * These are applied only when the root state is not empty.
         */
        private List<? extends Integer> rootSelectedIndices = newArrayList(0);

        private boolean nullValues;
        private boolean addBooleanField;
        private boolean withGrandchild;
        private boolean withChildWithStringRel;
        private boolean addStructureField;
        private boolean createViewDataProvider = true;
        private boolean addLongField;
        private boolean addBinaryField;
        /**
         * Stored on the builder rather than as a local variable, and assigned only when
         * addBinaryField is set.
         */
        private DFField rootBinaryField;
        private boolean initialDataLoading = true;

        private Builder() {}

        /**
         * A size of 0 generates no rows. The root selection is then skipped, unless
         * withNullValues() adds rows.
         */
        public Builder withVertexStateSize(int rootVSSize) {
            this.rootVSSize = rootVSSize;
            return this;
        }

        /**
         * The indices are handed straight to SelectionDescription.create for the root vertex
         * state. They are positions in the id list, not ids.
         */
        public Builder withSelection(List<? extends Integer> rootSelectedIndices) {
            this.rootSelectedIndices = rootSelectedIndices;
            return this;
        }

        /**
         * Adds two root rows after the generated ones. The first holds explicit nulls for float,
         * text, date and boolean; the second is fully filled.
         */
        public Builder withNullValues() {
            nullValues = true;
            return this;
        }

        public Builder withBooleanField() {
            this.addBooleanField = true;
            return this;
        }

        public Builder withBinaryField() {
            this.addBinaryField = true;
            return this;
        }

        /**
         * Creates an integer field marked with the prop_long_needed xattribute. Every generated
         * row gets 5000000000L, which is above the int range.
         */
        public Builder withLongEnabledNumericField() {
            this.addLongField = true;
            return this;
        }

        /**
         * Makes the root a JChem entity. Its structure field is found by type rather than created
         * by name.
         */
        public Builder withStructureField() {
            this.addStructureField = true;
            return this;
        }

        public Builder withGrandchild() {
            this.withGrandchild = true;
            return this;
        }

        public Builder withChildWithStringRel() {
            this.withChildWithStringRel = true;
            return this;
        }

        /**
         * The flag is passed to getDefaultResultSet when the result set for MockIJC is fetched.
         */
        public Builder withoutInitialDataLoading() {
            this.initialDataLoading = false;
            return this;
        }

        /**
         * With this option MockIJC.getViewDataProvider() returns null.
         */
        public Builder withoutCreatingVDP() {
            this.createViewDataProvider = false;
            return this;
        }

        public MockIJC mockIJC() {
            // Fresh environment and schema on every call, so a reused builder never shares state
            // between results.
            te = new MEnvironment();
            schema = new MSchema("schema");
            schema.setName("schema");

            // All four entities are always created in the schema. Only the edges and vertex states
            // for the grandchild and the string-related child depend on the flags.
            final MEntity rootEntity = addStructureField ? createJChemEntity("Root Entity") :
                    createStandardEntity("Root Entity");
            final MEntity childEntity = createStandardEntity("Child Entity");
            final MEntity childEntityWithStringRel = createStandardEntity("ChildWithStringRel");
            final MEntity grandchildEntity = createStandardEntity("Grandchild entity");

            dataTree = (MDataTree)DFDataTrees.createDataTree(rootEntity, "Mocked data tree", te);
            DFDataTree.Vertex rootVertex = dataTree.getRootVertex();
            // The child edge is added first, so it is edge 0 of the root. MockIJC.getChildVertex
            // and the code below rely on that index, and the string-relation edge added later
            // becomes edge 1.
            addOneToOneRelation(rootVertex, childEntity, schema, te);
            DFDataTree.Vertex childVertex = rootVertex.getEdges().get(0).getDestination();
            if (withGrandchild) {
                addOneToOneRelation(childVertex, grandchildEntity, schema, te);
            }
            // Finds the form view type among the data tree's new view types and keeps the first
            // view that its create call returns.
            List<DFNewType<DFView>> newTypes = dataTree.getViews().getNewTypes();
            DFNewType<DFView> newView = DIFUtilities.findAppropriateNewType(newTypes, false,
                    "IJC_Default_Implementation_v1_FormView");
            MView view = (MView)newView.create(te).iterator().next();
            view.setName("aView name", te);
            view.setConfiguration("content", te);

            DFField rootDateField = DFFields.createDateField(rootEntity, DATE_FIELD_NAME, DATE_COLUMN_NAME, te);
            DFField rootIntField = DFFields.createIntegerField(rootEntity, INT_FIELD_NAME, INT_COLUMN_NAME, te);
            DFField rootFloatField = DFFields.createFloatField(rootEntity, FLOAT_FIELD_NAME, FLOAT_COLUMN_NAME, -1, -1, te);
            DFField rootTextField = DFFields.createTextField(rootEntity, TEXT_FIELD_NAME, TEXT_COLUMN_NAME, -1, te);
            // The URL template fills {0} from the text field. The generated rows store the same
            // URL already expanded with each row's text value.
            DFField urlField = DFFields.createDynamicURLField(rootEntity, URL_FIELD_NAME, "text/html", "http://www.google.com/search?q=\"{0}\"",
                    new DFField[]{rootTextField}, te);
            DFField rootBoolField = null;
            if (addBooleanField) {
                rootBoolField = DFFields.createBooleanField(rootEntity, BOOL_FIELD_NAME, BOOL_COLUMN_NAME, te);
            }
            DFField rootLongField = null;
            if (addLongField) {
                rootLongField = DFFields.createIntegerField(rootEntity, LONG_FIELD_NAME, LONG_COLUMN_NAME, te);
                XAttributeCapability xattr = (XAttributeCapability)DIFUtilities.findCapability(rootLongField,
                        XAttributeCapability.class);
                xattr.putXAttribute("prop_long_needed", "true", te);
            }
            if (addBinaryField) {
                rootBinaryField = DFFields.createBinaryField(rootEntity, BINARY_FIELD_NAME, BINARY_COLUMN_NAME, te);
            }
            // Child and grandchild reuse the name "Float Field" in their own entities. Lookups
            // stay unambiguous because MockIJC always searches a specific entity.
            DFField childFloatField = DFFields.createFloatField(childEntity, "Float Field", "childFloat", 10, 2, te);
            DFField childTextField = DFFields.createTextField(childEntity, "Text Field", "childText", 10, te);
            DFField childRelationTextField = DFFields.createTextField(childEntityWithStringRel, "child relation",
                    "child_rel", 10, te);
            DFField grandchildFloatField = DFFields.createFloatField(grandchildEntity, "Float Field",
                    "grandchildFloat", 10, 2, te);

            // Joins the root text field to the child's relation text field, so this child's rows
            // relate by string value instead of by id.
            if (withChildWithStringRel) {
                addOneToOneRelationBetweenStrings(rootVertex, childEntityWithStringRel, rootTextField,
                        childRelationTextField);
            }

            // Each data map is keyed by row id, and each value is a map from field id to cell
            // value. The mapping maps link a child row id to the list of its parent row ids.
            List<Integer> ids = newArrayList();
            Date date = new Date();
            Map<Comparable<?>, Map<String, Object>> rootData = Maps.newHashMap();
            Map<Comparable<?>, Map<String, Object>> childData = Maps.newHashMap();
            Map<Comparable<?>, Map<String, Object>> grandchildData = Maps.newHashMap();
            Map<Comparable<?>, Map<String, Object>> childWithStringRelData = Maps.newHashMap();
            Map<Comparable<?>, List<Comparable<?>>> childToRootMapping = Maps.newHashMap();
            Map<Comparable<?>, List<Comparable<?>>> childWithStringRelToRootMapping = Maps.newHashMap();
            Map<Comparable<?>, List<Comparable<?>>> grandchildToChildMapping = Maps.newHashMap();
            // Gains one "c" per row, so row 1 gets "c" and row 3 gets "ccc" as its structure.
            StringBuilder structure = new StringBuilder();
            // Example for id = 2: int 2, float 20.0, text "Value: 2", child float 3.0, child text
            // "Value: 3.0", grandchild float 9.0.
            for (int id = 1; id < rootVSSize + 1; id++) {
                structure.append("c");
                ids.add(id);

                Map<String, Object> values = Maps.newHashMap();
                values.put(rootEntity.getIdField().getId(), id);
                values.put(rootIntField.getId(), id);
                values.put(rootFloatField.getId(), id * 10.0);
                String textVal = "Value: " + id;
                values.put(rootTextField.getId(), textVal);
                values.put(urlField.getId(), "http://www.google.com/search?q=\"" + textVal + "\"");
                values.put(rootDateField.getId(), date);
                // Each row's date is one day earlier than the previous row's, starting from now.
                // After the loop, date holds the day after the last row, and the filled extra row
                // in the null-values block reuses it.
                date = new Date(date.getTime() - ONE_DAY);
                if (addStructureField) {
                    values.put(getStructureField(rootEntity).getId(), new MarvinStructure(structure.toString()));
                }
                if (addBooleanField) {
                    values.put(rootBoolField.getId(), true);
                }
                if (addLongField) {
                    values.put(rootLongField.getId(), 5000000000L);
                }
                if (addBinaryField) {
                    // The binary value is the row's text encoded with the platform default
                    // charset.
                    values.put(rootBinaryField.getId(), textVal.getBytes());
                }
                rootData.put(id, values);

                Map<String, Object> childValues = Maps.newHashMap();
                childValues.put(childEntity.getIdField().getId(), id);
                childValues.put(childFloatField.getId(), id * 1.5);
                // The double is concatenated as text: id 1 gives "Value: 1.5", and id 2 gives
                // "Value: 3.0".
                childValues.put(childTextField.getId(), "Value: " + id * 1.5);
                childData.put(id, childValues);

                // One-to-one by id: child row i maps to root row i, and grandchild row i maps to
                // child row i.
                childToRootMapping.put(id, singletonList((Comparable<?>)id));
                grandchildToChildMapping.put(id, singletonList((Comparable<?>)id));

                Map<String, Object> grandchildValues = Maps.newHashMap();
                grandchildValues.put(grandchildEntity.getIdField().getId(), id);
                grandchildValues.put(grandchildFloatField.getId(), id * 4.5);
                grandchildData.put(id, grandchildValues);
            }

            // The string-related child always gets a single row with id 1 mapped to root row 1,
            // whether or not its edge exists.
            Map<String, Object> cwsValues = Maps.newHashMap();
            cwsValues.put(childEntityWithStringRel.getIdField().getId(), 1);
            cwsValues.put(childRelationTextField.getId(), "www");
            childWithStringRelData.put(1, cwsValues);
            childWithStringRelToRootMapping.put(1, singletonList((Comparable<?>)1));

            // With the default size of 5, the null row gets id 6 and the filled row gets id 7.
            // Both ids are appended to the id list that is later shared with the child and
            // grandchild vertex states.
            if (nullValues) {
                Map<String, Object> nullRow = Maps.newHashMap();
                int id = rootData.size() + 1;
                ids.add(id);
                nullRow.put(rootIntField.getId(), id);
                nullRow.put(rootFloatField.getId(), null);
                nullRow.put(rootTextField.getId(), null);
                if (addBooleanField) {
                    nullRow.put(rootBoolField.getId(), null);
                }
                nullRow.put(rootDateField.getId(), null);
                rootData.put(id, nullRow);

                // This is recomputed after the null row is stored, so it is one more than the null
                // row's id.
                id = rootData.size() + 1;
                ids.add(id);
                Map<String, Object> values = Maps.newHashMap();
                values.put(rootEntity.getIdField().getId(), id);
                values.put(rootIntField.getId(), id);
                values.put(rootFloatField.getId(), id * 10.0);
                String textVal = "Value: " + id;
                values.put(rootTextField.getId(), textVal);
                values.put(urlField.getId(), "http://www.google.com/search?q=\"" + textVal + "\"");
                values.put(rootDateField.getId(), date);
                rootData.put(id, values);

                // Only the filled extra row gets child and grandchild mapping entries. The null
                // row gets none.
                childToRootMapping.put(id, singletonList((Comparable<?>)id));
                grandchildToChildMapping.put(id, singletonList((Comparable<?>)id));
            }

            // Data is attached only after every row and optional extra row has been built.
            rootEntity.setData(rootData);
            childEntity.setData(childData);
            grandchildEntity.setData(grandchildData);
            childEntityWithStringRel.setData(childWithStringRelData);

            // The root vertex state receives ids in insertion order: 1 to rootVSSize, then any
            // extra rows.
            MDFResultSet.MVertexState rootVS = mockVertexState(rootVertex, ids);
            // Selection is skipped on an empty state. This happens when the size is 0 and
            // withNullValues() is not used.
            if (rootVS.getSize() != 0) {
                rootVS.setSelection(SelectionDescription.create(rootSelectedIndices), te);
            }
            // The child state gets the same ids and an empty selection, and its parent mapping
            // ties each child row to its root row.
            MDFResultSet.MVertexState childVS = mockVertexState(childVertex, ids);
            childVS.setSelection(SelectionDescription.create(Collections.<Integer>emptyList()), te);
            childVS.setParentDataMapping(childToRootMapping);

            if (withChildWithStringRel) {
                // Edge 1 exists here because the string relation was added after the id-based
                // child edge.
                DFDataTree.Vertex childWithStringRelVertex = rootVertex.getEdges().get(1).getDestination();
                MDFResultSet.MVertexState childWithStringRelVS = mockVertexState(childWithStringRelVertex,
                        singletonList(1));
                childWithStringRelVS.setSelection(SelectionDescription.create(Collections.<Integer>emptyList()), te);
                childWithStringRelVS.setParentDataMapping(childWithStringRelToRootMapping);
            }

            if (withGrandchild) {
                DFDataTree.Vertex grandchildVertex = childVertex.getEdges().get(0).getDestination();
                MDFResultSet.MVertexState grandchildVS = mockVertexState(grandchildVertex, ids);
                grandchildVS.setSelection(SelectionDescription.create(Collections.<Integer>emptyList()), te);
                grandchildVS.setParentDataMapping(grandchildToChildMapping);
                grandchildEntity.setData(grandchildData);
            }
            // A list of root ids 1 and 2, keyed by the root id field. It is registered both in the
            // root entity's list container and in the schema for its owner.
            MList list = MList.createList("listId", "listName", rootEntity, rootEntity.getIdField(),
                    Arrays.asList(1, 2));
            @SuppressWarnings("unchecked")
            MContainer<DFList, DFEntity> lists = (MContainer<DFList, DFEntity>)rootEntity.getLists();
            lists.add(list);
            schema.addListForUser(list, list.getOwner());

            MockIJC ijc;
            // MockIJC keeps the root vertex state it was given. The result set comes from
            // getDefaultResultSet with the initial-data-loading flag.
            ijc = new MockIJC(schema, view, rootVS, dataTree.getDefaultResultSet(initialDataLoading, te), list);
            if (createViewDataProvider) {
                // The provider reads the data tree's result set for the view with this view's
                // name, and it is started before MockIJC is returned.
                ijc.vdp = new ViewDataProvider(dataTree.getResultSet(), view.getName());
                ijc.vdp.start();
            }

            return ijc;
        }

        /**
         * Both entity helpers use the schema and environment set at the start of mockIJC().
         */
        private MEntity createStandardEntity(String entityName) {
            return ((MEntity)DFEntities.createStandardEntity(schema, entityName, te));
        }

        private MEntity createJChemEntity(String entityName) {
            return ((MEntity)DFEntities.createJChemEntity(schema, entityName, te));
        }

        /**
         * Builds a one-to-one relationship between the parent's and the child's id fields, with
         * the id "parentId-to-childId". It registers the relationship in the schema, then adds its
         * forward direction as an edge of the parent vertex; that edge's destination is the child
         * vertex.
         */
        public static void addOneToOneRelation(DFDataTree.Vertex parentVertex, MEntity childEntity,
                                               MSchema schema, MEnvironment te) {
            DFEntity parentEntity = parentVertex.getEntity();
            MRelationship rel = MRelationship.createRelationShip(parentEntity.getId() + "-to-" + childEntity.getId(),
                    parentEntity.getIdField(), childEntity.getIdField(), DFRelationship.Type.ONE_TO_ONE);
            schema.getMRelationships().add(rel);
            parentVertex.addEdge(rel.getForward(), te);
        }

        /**
         * Works like addOneToOneRelation, but joins the two given text fields and builds the id
         * with "-string-to-".
         */
        private void addOneToOneRelationBetweenStrings(
                DFDataTree.Vertex parentVertex, MEntity childEntity, DFField pTextField,
                DFField cTextField) {
            DFEntity parentEntity = parentVertex.getEntity();
            MRelationship rel =
                    MRelationship.createRelationShip(parentEntity.getId() + "-string-to-" + childEntity.getId(),
                    pTextField, cTextField, DFRelationship.Type.ONE_TO_ONE);
            schema.getMRelationships().add(rel);
            parentVertex.addEdge(rel.getForward(), te);
        }

        /**
         * Takes the vertex state from the data tree's result set, sets the sort to
         * SortDirective.EMPTY and then assigns the ids. The cast to MVertexState is what exposes
         * setIds.
         */
        private MDFResultSet.MVertexState mockVertexState(final DFDataTree.Vertex vertex, List<Integer> ids) {
            MDFResultSet.MVertexState vs =
                    (MDFResultSet.MVertexState)dataTree.getResultSet().getVertexState(vertex);
            vs.setSort(SortDirective.EMPTY, te);
            vs.setIds(ids);
            return vs;
        }

        private DFField getStructureField(DFEntity entity) {
            return DFFields.findStructureField(entity);
        }

    }

    /**
     * Returns plain Mockito mocks chained from view to data tree, root vertex, entity, and then
     * its schema and field container. getId returns "aViewID", and every other call gets Mockito's
     * default answer. This does not use Builder.
     */
    public static DFView mockView() {
        DFView view = (DFView)mock(DFView.class);
        DFDataTree dataTree = (DFDataTree)mock(DFDataTree.class);
        DFDataTree.Vertex vertex = (DFDataTree.Vertex)mock(DFDataTree.Vertex.class);
        DFEntity entity = (DFEntity)mock(DFEntity.class);
        DFSchema schema = (DFSchema)mock(DFSchema.class);
        DFContainer<DFField> container = mockFieldContainer();

        when(view.getDataTree()).thenReturn(dataTree);
        when(view.getId()).thenReturn("aViewID");
        when(dataTree.getRootVertex()).thenReturn(vertex);
        when(vertex.getEntity()).thenReturn(entity);
        when(entity.getSchema()).thenReturn(schema);
        when(entity.getFields()).thenReturn(container);

        return view;
    }

    /**
     * The unchecked cast is needed because mock(Class) cannot carry the container's type argument.
     */
    @SuppressWarnings("unchecked")
    private static DFContainer<DFField> mockFieldContainer() {
        return (DFContainer<DFField>)mock(DFContainer.class);
    }

    @SuppressWarnings("unchecked")
    public static final class MockIJC {

        private final DFView view;
        private final DFResultSet rs;
        private final DFResultSet.VertexState rootVS;
        private final DFList list;
        private final MSchema schema;
        private ViewDataProvider vdp;

        private MockIJC(MSchema schema, DFView view, DFResultSet.VertexState vs, DFResultSet rs, DFList list) {
            this.rootVS = vs;
            this.view = view;
            this.rs = rs;
            this.list = list;
            this.schema = schema;
        }

        public DFView getView() {
            return view;
        }

        public ViewDataProvider getViewDataProvider() {
            return vdp;
        }

        public DFResultSet.VertexState getRootVertexState() {
            return rootVS;
        }

        /**
         * Alias for getRootVertexState().
         */
        public DFResultSet.VertexState getVertexState() {
            return getRootVertexState();
        }

        public DFResultSet getResultSet() {
            return rs;
        }

        public MEntity getRootEntity() {
            return (MEntity)getRootVertex().getEntity();
        }

        public MEntity getChildEntity() {
            return (MEntity)getChildVertex().getEntity();
        }

        public MEntity getGrandchildEntity() {
            return (MEntity)getGrandchildVertex().getEntity();
        }

        /**
         * The data tree is derived from the root vertex state rather than stored.
         */
        public DFDataTree getDataTree() {
            return rootVS.getVertex().getDataTree();
        }

        public DFField getDateField() {
            return getField(DATE_FIELD_NAME);
        }

        public DFField getIntField() {
            return getField(INT_FIELD_NAME);
        }

        public DFField getFloatField() {
            return getField(FLOAT_FIELD_NAME);
        }

        public DFField getTextField() {
            return getField(TEXT_FIELD_NAME);
        }

        public DFField getUrlField() {
            return getField(URL_FIELD_NAME);
        }

        public DFField getBooleanField() {
            return getField(BOOL_FIELD_NAME);
        }

        /**
         * The structure field is found by type rather than by name, matching how the builder reads
         * it.
         */
        public DFField getStructureField() {
            return DFFields.findStructureField(getRootEntity());
        }

        public DFField getBinaryField() {
            return getField(BINARY_FIELD_NAME);
        }

        /**
         * Id fields are looked up by the name "id" in the relevant entity.
         */
        public DFField getIDField() {
            return getIDField(getRootEntity());
        }

        public DFField getChildIDField() {
            return getIDField(getChildVertex().getEntity());
        }

        public DFField getChildFloatField() {
            // The outer method has to be qualified: the inner getField(String) hides every outer
            // method of that name, so an unqualified two-argument call would not compile.
            return IJCMockito.getField(getChildEntity(), "Float Field");
        }

        public DFField getChildTextField() {
            return IJCMockito.getField(getChildEntity(), "Text Field");
        }

        public DFField getGrandchildIDField() {
            return getIDField(getGrandchildVertex().getEntity());
        }

        public DFField getGrandchildFloatField() {
            return IJCMockito.getField(getGrandchildEntity(), "Float Field");
        }

        private DFField getIDField(DFEntity entity) {
            return IJCMockito.getField(entity, "id");
        }

        private DFField getField(String name) {
            return IJCMockito.getField(getDataTree().getRootVertex().getEntity(), name);
        }

        public MSchema getSchema() {
            return schema;
        }

        /**
         * A Lookup containing only the root entity's schema.
         */
        public Lookup schemaLookup() {
            return Lookups.singleton(getRootEntity().getSchema());
        }

        public DFDataTree.Vertex getRootVertex() {
            return getDataTree().getRootVertex();
        }

        public DFDataTree.Vertex getChildVertex() {
            return getRootVertex().getEdges().get(0).getDestination();
        }

        /**
         * Edge 1 of the root exists only when the builder used withChildWithStringRel().
         */
        public DFDataTree.Vertex getChildVertexWithStringRel() {
            return getRootVertex().getEdges().get(1).getDestination();
        }

        /**
         * Any outgoing edge on the child vertex counts as a grandchild. The builder adds one only
         * through withGrandchild().
         */
        private boolean hasGrandChild() {
            return !getChildVertex().getEdges().isEmpty();
        }

        /** Will throw an IllegalStateException if you forget to use Builder.withGrandchild() */
        public DFDataTree.Vertex getGrandchildVertex() {
            checkState(hasGrandChild(), "Forgot to call withGrandchild() method?");
            return getChildVertex().getEdges().get(0).getDestination();
        }

        public DFResultSet.VertexState getChildVertexState() {
            return getResultSet().getVertexState(getChildVertex());
        }

        public DFResultSet.VertexState getGrandchildVertexState() {
            return getResultSet().getVertexState(getGrandchildVertex());
        }

        public DFResultSet.VertexState getChildWithStringRelVS() {
            return getResultSet().getVertexState(getChildVertexWithStringRel());
        }

        public DFList getList() {
            return list;
        }

        /**
         * Replaces the root-related placeholders with the current ids. Grandchild placeholders are
         * replaced only when a grandchild edge exists; otherwise they stay in the returned text.
         */
        public String processXML(final String sContent) {
            final DFEntity rootEntity = getRootEntity();
            // The root-to-child relationship is reached through the child vertex's incoming edge
            // and the owner of its direction.
            final DFRelationship rootChildRel = getChildVertex().getIncomingEdge().getRelationshipDir().getOwner();

            String result = sContent.
                replaceAll("%root-entity-id%", rootEntity.getId()).
                replaceAll("%root-int-id%", getIntField().getId()).
                replaceAll("%root-float-id%", getFloatField().getId()).
                replaceAll("%root-text-id%", getTextField().getId()).
                replaceAll("%root-to-child-relation-id%", rootChildRel.getId());

            if (hasGrandChild()) {
                final DFRelationship grandchildChildRel = getGrandchildVertex().getIncomingEdge().getRelationshipDir().
                        getOwner();
                result = result.replaceAll("%grandchild-entity-id%", getGrandchildEntity().getId()).
                replaceAll("%grandchild-float-id%", getGrandchildFloatField().getId()).
                replaceAll("%child-to-grandchild-relation-id%", grandchildChildRel.getId());
            }

            return result;
        }

    }

    /**
     * Searches the entity's field container by display name.
     */
    private static DFField getField(DFEntity entity, String name) {
        return entity.getFields().findItemByName(name);
    }

    /**
     * Wraps Mockito's any() with a fixed return type for stubbing and verification. Like any(), it
     * is meant only as an argument inside when or verify calls.
     */
    public static DFResultSet.VertexState anyVertexState() {
        return any();
    }

    public static SelectionDescription anySelectionDescription() {
        return any();
    }

}
