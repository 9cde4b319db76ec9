/*
 * Checks what IJCMockito's builder options put into the mocked environment: extra entities and
 * relationships, view, list, rows, selection and field values. It also covers the options that
 * skip initial data loading and the view data provider, and processXML's replacement of %name%
 * placeholders with item ids. rootRow reads one root row through the entity's data provider with
 * no field restriction.
 */
package com.beldetia.ijc.mdif.builders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

public class IJCMockitoTest {

    @Test
    public void mocksSchemaWithTreeViewListAndRows() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().withGrandchild().withBooleanField().withBinaryField()
                .withStructureField().withNullValues().withVertexStateSize(3).withSelection(Arrays.asList(0, 2))
                .withLongEnabledNumericField().withChildWithStringRel().mockIJC();
        // With every option on there are four entities and three relationships; without these
        // options the second test expects a single relationship.
        assertEquals(4, ijc.getSchema().getEntities().getItems().size());
        assertEquals(3, ijc.getSchema().getRelationships().getItems().size());
        assertEquals("Mocked data tree", ijc.getDataTree().getName());
        assertEquals("Child Entity", ijc.getChildEntity().getName());
        assertEquals("Grandchild entity", ijc.getGrandchildEntity().getName());
        assertEquals("ChildWithStringRel", ijc.getChildVertexWithStringRel().getEntity().getName());
        assertEquals("aView name", ijc.getView().getName());
        assertEquals(Arrays.asList(1, 2), ijc.getList().getValues());
        // 3 rows, one row of nulls, one more full row
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ijc.getRootVertexState().getIds());
        // Selection positions 0 and 2 map to ids 1 and 3.
        assertEquals(Arrays.asList(1, 3), ijc.getRootVertexState().getSelectedRowsIds());
        Map<String, Object> row = rootRow(ijc, 2);
        // Row 2 has float 20.0, boolean true, binary equal to the bytes of "Value: 2", and
        // structure "cc".
        assertEquals(20.0, row.get(ijc.getFloatField().getId()));
        assertEquals(Boolean.TRUE, row.get(ijc.getBooleanField().getId()));
        assertArrayEquals("Value: 2".getBytes(), (byte[]) row.get(ijc.getBinaryField().getId()));
        assertEquals(new MarvinStructure("cc"), row.get(ijc.getStructureField().getId()));
        // Row 4 is the all-null row, so its text value is null.
        assertNull(rootRow(ijc, 4).get(ijc.getTextField().getId()));
        // The grandchild vertex yields id 2 for parent id 2.
        assertEquals(Arrays.asList(2), ijc.getGrandchildVertexState().getIdsForParentId(2, null));
        assertEquals("Value: 3", ijc.getViewDataProvider().getData(Arrays.asList(ijc.getTextField())).value(3, ijc.getTextField().getId()));
        assertNotNull(ijc.getResultSet().getLastExecutedQuery());
    }

    @Test
    public void optionsLeaveOutInitialDataAndViewDataProvider() {
        // Without initial loading no query has run yet, and there is no view data provider, but
        // the root vertex state still reports size 5.
        IJCMockito.MockIJC ijc = IJCMockito.builder().withoutInitialDataLoading().withoutCreatingVDP().mockIJC();
        DFResultSet rs = ijc.getResultSet();
        assertNull(rs.getLastExecutedQuery());
        assertNull(ijc.getViewDataProvider());
        assertEquals(5, ijc.getRootVertexState().getSize());
        assertEquals(1, ijc.getSchema().getRelationships().getItems().size());
    }

    @Test
    public void processXMLFillsIdPlaceholders() {
        IJCMockito.MockIJC ijc = IJCMockito.builder().withGrandchild().mockIJC();
        // The five placeholders cover root entity, root float field, both relations and the
        // grandchild float field.
        String xml = ijc.processXML("<v e='%root-entity-id%' f='%root-float-id%' r='%root-to-child-relation-id%'"
                + " g='%grandchild-float-id%' gr='%child-to-grandchild-relation-id%'/>");
        DFEntity root = ijc.getRootEntity();
        assertTrue(xml, xml.contains("e='" + root.getId() + "'"));
        assertTrue(xml.contains("f='" + ijc.getFloatField().getId() + "'"));
        assertTrue(xml.contains("g='" + ijc.getGrandchildFloatField().getId() + "'"));
        assertTrue(xml.contains("r='" + ijc.getChildVertex().getIncomingEdge().getRelationshipDir().getOwner().getId() + "'"));
        // No "%" remains, so every placeholder was replaced, including the child-to-grandchild
        // relation that is not checked by value.
        assertTrue(!xml.contains("%"));
    }

    private static Map<String, Object> rootRow(IJCMockito.MockIJC ijc, int id) {
        return ijc.getRootEntity().getDataProvider().getData(Collections.singletonList(id), null).get(id);
    }
}
