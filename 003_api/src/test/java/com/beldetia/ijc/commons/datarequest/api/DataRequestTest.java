/*
 * Exercises the data request model on one small entity tree that is built fresh before each test.
 * It covers path finding between vertices, the grouping of vertex requests by edge type, and field
 * and sort registration. It also covers merging per-entity responses into one relational result,
 * the immutable data builder, and timing totals. Requests and responses are built by hand, with a
 * helper that fakes an entity response from literal rows and a parent-to-child id mapping.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.FieldRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.beldetia.ijc.commons.datarequest.api.Sort.SortType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** Tree: mol -1:1-> prop, mol -1:N-> batch -N:1-> supplier. */
public class DataRequestTest {

    private Vertex mol, prop, batch, supplier;
    private DataTree tree;

    @Before
    public void buildTree() {
        mol = vertex("mol");
        prop = vertex("prop");
        batch = vertex("batch");
        supplier = vertex("supplier");
        link(DirectionType.ONE_TO_ONE, mol, prop);
        link(DirectionType.ONE_TO_MANY, mol, batch);
        link(DirectionType.MANY_TO_ONE, batch, supplier);
        tree = new DataTree("dt", mol);
    }

    /**
     * Each entity's id column is its id plus _id, and its name is the id in upper case, which is
     * the name that error messages show.
     */
    private static Vertex vertex(String id) {
        Entity e = new Entity(id, id + "_id");
        e.setName(id.toUpperCase());
        return new Vertex(e);
    }

    private static void link(DirectionType type, Vertex from, Vertex to) {
        // The edge joins the parent's id column to a child column ending in _fk. The child records
        // the edge as its incoming edge, and the parent's edge list is rebuilt with the edge
        // appended, so edge order follows link order.
        Edge e = new Edge(type, from, to, from.getEntityId() + "_id", to.getEntityId() + "_fk");
        to.setIncomingEdge(Optional.of(e));
        List<Edge> edges = new ArrayList<>(from.getEdges());
        edges.add(e);
        from.setEdges(edges);
    }

    @Test
    public void treePathsAndTransitiveVertices() {
        assertSame(supplier, mol.findVertex("supplier"));
        // Index 1 is used because mol's first edge goes to prop, and the path then takes batch's
        // only edge.
        assertEquals(asList(mol.getEdges().get(1), batch.getEdges().get(0)), mol.findPath(supplier));
        // Of batch and supplier, batch is the master, since supplier hangs below it.
        assertSame(batch, tree.findMasterVertex(ImmutableSet.of(supplier, batch)));
        // mol and supplier are joined only through batch, so batch is reported as missing.
        assertEquals(ImmutableSet.of(batch), tree.findMissingTransitiveVertices(ImmutableSet.of(mol, supplier)));
        try {
            // prop and batch sit on different branches below mol, so there is no downward path
            // between them.
            prop.findPath(batch);
            fail();
        } catch (DataRequestException expected) {
        }
        try {
            // An empty vertex set is refused outright.
            tree.findMissingTransitiveVertices(ImmutableSet.<Vertex>of());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void requestGroupsFieldsAndSorts() {
        RelationalDataRequest request = new RelationalDataRequest(tree);
        VertexRequest root = request.getRootVertexRequest();
        VertexRequest propReq = request.getVertexRequest(prop);
        VertexRequest batchReq = request.getVertexRequest(batch);
        VertexRequest supplierReq = request.getVertexRequest(supplier);
        // Repeated lookups return the same request object.
        assertSame(batchReq, request.getVertexRequest(batch));

        VertexRequestGroup rootGroup = root.getVertexRequestGroup();
        // The one-to-one prop joins the root's group.
        assertSame(rootGroup, propReq.getVertexRequestGroup());
        assertEquals(ImmutableSet.of(root, propReq), rootGroup.getVertexRequests());
        VertexRequestGroup batchGroup = batchReq.getVertexRequestGroup();
        // The one-to-many edge starts a new group headed by batch, and the many-to-one supplier
        // joins that group.
        assertSame(batchReq, batchGroup.getMasterVertex());
        assertEquals(ImmutableSet.of(batchReq, supplierReq), batchGroup.getVertexRequests());
        assertEquals(ImmutableSet.of(batchGroup), rootGroup.getChildGroups());
        assertSame(supplierReq, batchReq.getEdges().get(0).getDestination());
        // a request rooted below the tree's root takes nothing from above it
        Vertex site = vertex("site");
        link(DirectionType.ONE_TO_MANY, supplier, site);
        RelationalDataRequest supplierRequest = new RelationalDataRequest(tree, supplier);
        VertexRequest siteReq = supplierRequest.getVertexRequest(site);
        // The supplier-rooted request's root has only the site edge, with nothing toward mol or
        // batch.
        assertEquals(1, supplierRequest.getRootVertexRequest().getEdges().size());
        assertSame(siteReq, supplierRequest.getRootVertexRequest().getEdges().get(0).getDestination());

        root.addFieldRequest("mol_name", asList(1, 2));
        root.addFieldRequest("mol_formula", asList(3));
        root.addFieldRequest("mol_mass", asList(1, 2));
        // An empty id list adds no field, so only three fields are listed below.
        root.addFieldRequest("mol_none", asList());
        batchReq.addFieldRequest("batch_lot", 5);
        List<Integer> idx = new ArrayList<>();
        for (FieldRequest f : root.getFields()) {
            idx.add(f.getIdsIndex());
        }
        // Equal id lists share an index: [1, 2] gets 0, [3] gets 1, and the second [1, 2] reuses
        // 0.
        assertEquals(asList(0, 1, 0), idx);
        // Every id appears once, in order of first use.
        assertEquals(asList(1, 2, 3), root.getAllIDs());
        // The integer form records a row count instead of ids.
        assertEquals(5, batchReq.getFields().get(0).getRowCount());
        try {
            // The root vertex accepts only id lists, not a row count.
            root.addFieldRequest("mol_name", 5);
            fail("row-count field on root");
        } catch (IllegalArgumentException expected) {
        }

        Sort byProp = Sort.of(new FieldReference("prop", "prop_val"), SortType.DESCENDING);
        Sort byName = Sort.of(new FieldReference("mol", "mol_name"), SortType.ASCENDING);
        rootGroup.addSort(byProp);
        rootGroup.addSort(byName);
        rootGroup.addSort(Sort.of(new FieldReference("prop", "prop_val"), SortType.DESCENDING));
        // The repeated descending prop sort is dropped, and the first two sorts keep their order.
        assertEquals(asList(byProp, byName), rootGroup.getSorts());
        // supplier is in the batch group, so the batch group may sort on it.
        batchGroup.addSort(Sort.of(new FieldReference("supplier", "sup_name"), SortType.ASCENDING));
        try {
            // batch belongs to a child group, so the root group refuses to sort on it.
            rootGroup.addSort(Sort.of(new FieldReference("batch", "batch_lot"), SortType.ASCENDING));
            fail("child group entity sorted in root group");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(request.toString().contains("sort: [prop_val[DESCENDING], mol_name[ASCENDING]]"));
    }

    @Test
    public void mergeResponsesIntoRelationalData() {
        // Only mol, prop and supplier are requested; batch is needed to reach supplier, so it is
        // added as transitive.
        MultiEntityDataResponse response = new MultiEntityDataResponse(tree, ImmutableSet.of(mol, prop, supplier));
        assertEquals(ImmutableSet.of(batch), response.getTransitiveVertices());
        // The root response has no parent mapping.
        response.add(resp(mol, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(),
                row(1, "mol_name", "water"), row(2, "mol_name", "salt")));
        // Maps mol ids to prop ids: 1 to 10 and 2 to 20.
        response.add(resp(prop, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(1, 10, 2, 20),
                row(10, "prop_val", "liquid"), row(20, "prop_val", "solid")));
        response.add(resp(supplier, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(100, 7, 101, 8),
                row(7, "sup_name", "Acme"), row(8, "sup_name", "Bolt")));
        try {
            // The merge fails until the transitive batch response is added, and names the entity
            // by its upper-case name.
            response.merge();
            fail("transitive batch response missing");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("BATCH"));
        }
        // Mol 1 has batches 100 and 101, and mol 2 has none.
        response.add(resp(batch, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(1, 100, 1, 101),
                row(100, "batch_lot", "L1"), row(101, "batch_lot", "L2")));
        assertTrue(response.isValid());

        RelationalData data = response.merge();
        assertTrue(data instanceof ImmutableRelationalData);
        // Rows are keyed by root ids only.
        assertEquals(ImmutableSet.of(1, 2), data.rowIds());
        assertEquals("water", data.value(1, "mol_name"));
        assertEquals("solid", data.value(2, "prop_val"));
        // The one-to-one child's id appears under its id column, prop_id, as 20 for mol 2.
        assertEquals(20, data.value(2, "prop_id"));
        // Values of the to-many batch come as a multimap from mol id to the lot values.
        assertEquals(asList("L1", "L2"), ((Multimap<Object, ?>) data.value(1, "batch_lot")).get(1));
        // supplier is reached through the to-many batch edge, so its cells are keyed by batch id
        Multimap<Object, ?> suppliers = (Multimap<Object, ?>) data.value(1, "sup_name");
        assertEquals(asList("Acme"), suppliers.get(100));
        assertEquals(asList("Bolt"), suppliers.get(101));
        // mol 2 has no batches, so its batch field is null.
        assertNull(data.value(2, "batch_lot"));
    }

    @Test
    public void mergeRefusals() {
        MultiEntityDataResponse response = new MultiEntityDataResponse(tree, ImmutableSet.of(mol, prop));
        EntityDataResponse molResp = resp(mol, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(),
                row(1, "mol_name", "water"));
        response.add(molResp);
        try {
            // A second response for the same vertex is refused.
            response.add(molResp);
            fail("added twice");
        } catch (IllegalStateException expected) {
        }
        try {
            // A vertex outside the response's set is refused.
            response.add(resp(batch, ImmutableMultimap.<Comparable<?>, Comparable<?>>of()));
            fail("batch is not in the response");
        } catch (IllegalStateException expected) {
        }
        // a one-to-one child with two rows for one master row
        response.add(resp(prop, ImmutableMultimap.<Comparable<?>, Comparable<?>>of(1, 10, 1, 11),
                row(10, "prop_val", "a"), row(11, "prop_val", "b")));
        try {
            // Two prop rows under mol 1 break the one-to-one edge, so merging throws.
            response.merge();
            fail();
        } catch (IllegalArgumentException expected) {
        }

        MultiEntityDataResponse empty = new MultiEntityDataResponse(tree, ImmutableSet.of(mol));
        empty.add(resp(mol, ImmutableMultimap.<Comparable<?>, Comparable<?>>of()));
        // A root response with no rows merges to empty data.
        assertTrue(empty.merge().isEmpty());
        try {
            // A response over no vertices cannot be created.
            new MultiEntityDataResponse(tree, ImmutableSet.<Vertex>of());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void immutableDataBuilderRules() {
        // The builder is declared for rows 1 to 3 and fields a and b.
        ImmutableRelationalData.Builder b = ImmutableRelationalData.builder(asList(1, 2, 3), asList("a", "b"));
        // Putting null for row 1, field a leaves the earlier x in place, as the later assertion
        // shows.
        b.putValue(1, "a", "x").putValue(1, "a", null).putValue(2, "b", "y");
        try {
            // Field c was not declared, so it is refused.
            b.putValue(1, "c", "z");
            fail("unknown field");
        } catch (IllegalStateException expected) {
        }
        ImmutableRelationalData data = b.build();
        assertEquals("x", data.value(1, "a"));
        // Row 3 got no values, so it is left out.
        assertEquals(ImmutableSet.of(1, 2), data.rowIds());
        Map<Comparable<?>, Map<String, Object>> map = ImmutableMap.<Comparable<?>, Map<String, Object>>of(
                1, ImmutableMap.<String, Object>of("a", "x"), 2, ImmutableMap.<String, Object>of("b", "y"));
        RelationalData same = RelationalDataSupport.fromMap(map);
        // Equality and hash code depend only on contents, not on the implementation class.
        assertEquals(same, data);
        assertEquals(same.hashCode(), data.hashCode());
        // Row 1 has no b value, so only y is returned.
        assertEquals(Arrays.asList("y"), data.filterNonNullColumnValuesByFieldId("b"));
        // The unknown row id 9 is ignored.
        assertEquals(ImmutableSet.of(2), data.filterByRowIds(2, 9).rowIds());
    }

    @Test
    public void statisticsTotals() {
        Statistics stats = new Statistics(new RelationalDataRequest(tree));
        Statistic molStat = stats.getVertexStatistic("mol");
        // A statistic is created once per vertex and then reused.
        assertSame(molStat, stats.getVertexStatistic("mol"));
        molStat.setStartRetriveTime(1000);
        molStat.setEndRetrieveTime(1300);
        molStat.setStartAccessTime(1000);
        molStat.setEndAccessTime(1050);
        // started but never finished: must not count
        stats.getVertexStatistic("batch").setStartRetriveTime(2000);
        stats.getVertexStatistic("prop").setStartAccessTime(2000);
        // 300 comes from 1300 - 1000 and 50 from 1050 - 1000, so only mol's intervals count.
        assertEquals(300, stats.getTotalVertexReadTime());
        assertEquals(50, stats.getTotalVertexAccessTime());

        Statistic entStat = stats.getEntityResponseStatistic("supplier");
        entStat.setStartRetriveTime(10);
        entStat.setEndRetrieveTime(40);
        stats.getEntityResponseStatistic("mol").setStartRetriveTime(5);
        // Only supplier finished, giving 40 - 10 = 30, and mol's unfinished read is skipped.
        assertEquals(30, stats.getTotalEntityReadTime());
        assertEquals(0, stats.getTotalEntityResposeAccessTime());
        // Only the vertices asked for so far have statistics.
        assertEquals(ImmutableSet.of("mol", "batch", "prop"), stats.getVertexStatistics().keySet());
        try {
            // An id that is not in the tree has no statistic, and the lookup throws
            // NullPointerException.
            stats.getVertexStatistic("nowhere");
            fail();
        } catch (NullPointerException expected) {
        }
    }

    private static RelationalData.Row row(Comparable<?> id, String field, Object value) {
        return ImmutableRelationalData.ImmutableRow.of(id, field, value);
    }

    /**
     * Fakes one entity's response: row ids and field ids are gathered from the rows to size the
     * data, and no statistics are offered.
     */
    private static EntityDataResponse resp(Vertex v, Multimap<Comparable<?>, Comparable<?>> parentToChild,
                                           RelationalData.Row... rows) {
        ImmutableSet.Builder<Comparable<?>> ids = ImmutableSet.builder();
        ImmutableSet.Builder<String> fields = ImmutableSet.builder();
        for (RelationalData.Row r : rows) {
            ids.add(r.id());
            for (String f : r.fieldIds()) {
                fields.add(f);
            }
        }
        ImmutableRelationalData.Builder b = ImmutableRelationalData.builder(ids.build(), fields.build());
        for (RelationalData.Row r : rows) {
            b.putRow(r);
        }
        RelationalData data = b.build();
        return new EntityDataResponse() {
            public Entity getEntity() {
                return v.getEntity();
            }

            public RelationalData getData() {
                return data;
            }

            public Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping() {
                return parentToChild;
            }

            public Optional<Statistic> getVertexStatistic() {
                return Optional.absent();
            }

            public Optional<Statistic> getEntityResponseStatistic() {
                return Optional.absent();
            }
        };
    }
}
