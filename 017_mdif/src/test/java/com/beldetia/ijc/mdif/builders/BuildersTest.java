/*
 * Tests the fluent builders that fill an MSchema: EntityBuilder for every field kind,
 * DataTreeBuilder and how it reuses relationships, EntityDataBuilder for row inserts, updates and
 * deletes, and RelationshipDataBuilder. One MSchema field is shared by the methods of a test
 * instance; the builders register what they make in it, so assertions read items back through the
 * schema's collections. Field builders chain: a buildXxxField call opens a field builder,
 * finishField returns to the entity builder, and buildEntity completes the entity.
 */
package com.beldetia.ijc.mdif.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beldetia.ijc.mdif.MSchema;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class BuildersTest {

    private final MSchema schema = new MSchema("s");

    @Test
    public void entityBuilderCreatesEveryFieldKind() throws Throwable {
        // A JChem entity, which brings a structure field besides the id field.
        EntityBuilder eb = EntityBuilder.newJChemEntity(schema, "Compounds");
        // Plain add calls create fields with defaults; the build calls set column SQL type, size,
        // name, required flag, scale or formula before finishField.
        eb.addIntField("Int").addDateField("Date").addBooleanField("Bool").addBinaryField("Bin").addLongField("Long")
                .addTextArrayField("Arr").buildTextField("Text").sqlType(DBDatabaseInfo.ColumnSQLType.VARCHAR).size(20).columnName("TXT").required().finishField()
                .buildFloatField("Float").size(8).scale(3).finishField()
                .buildChemicalTermsField("Mass").fieldType(GenericColumnType.FLOAT).formula("mass()").finishField();
        DFEntity e = eb.buildEntity();
        // buildEntity with an existing name adds the URL field to that same entity, which is why
        // e's field count includes Url; its template parameter is the Text field.
        EntityBuilder.buildEntity(schema, "Compounds").buildDynamicUrlField("Url").urlTemplate("http://x/{0}")
                .params(new DFField[]{eb.getField("Text")}).finishField().buildEntity();
        assertSame(e, schema.getEntities().findItemByName("Compounds"));
        assertEquals(12, e.getFields().getItems().size()); // id, structure and 10 built
        assertEquals(Integer.class, eb.getField("Int").getFieldClass());
        assertEquals(Date.class, eb.getField("Date").getFieldClass());
        assertEquals(byte[].class, eb.getField("Bin").getFieldClass());
        // Size 20 and column name TXT set on the builder show up as the column's length and name.
        DBFieldCapability.DBColumn text = DIFUtilities.findCapability(eb.getField("Text"), DBFieldCapability.class).getColumns().get(0);
        assertEquals("TXT", text.getColumnName());
        assertEquals(20, text.getLength());
        assertEquals(DFField.Required.TRUE, eb.getField("Text").getRequired());
        DBFieldCapability.DBColumn flt = DIFUtilities.findCapability(eb.getField("Float"), DBFieldCapability.class).getColumns().get(0);
        // For the float field, size becomes the column length (8) and scale stays 3.
        assertEquals(8, flt.getLength());
        assertEquals(3, flt.getScale());
        // The long field carries the x-attribute prop_long_needed with the value "true".
        assertEquals("true", DIFUtilities.findCapability(eb.getField("Long"), XAttributeCapability.class).getXAttribute("prop_long_needed"));
        assertEquals("mass()", DIFUtilities.findCapability(eb.getField("Mass"), DFFieldChemicalTermsCapability.class).getFormula());
        // A formula field declared with column type FLOAT has Double as its field class.
        assertEquals(Double.class, eb.getField("Mass").getFieldClass());
        DFField url = e.getFields().findItemByName("Url");
        // The URL field is a calculated field with a template, and the structure field has a
        // structure capability.
        assertNotNull(DIFUtilities.findCapability(url, DFFieldCalcCapability.class).getCalcTemplate());
        assertNotNull(DIFUtilities.findCapability(e.getFields().findItemByName("structure"), DFFieldStructureCapability.class));
    }

    @Test
    public void dataTreeAndRelationshipBuilders() throws Throwable {
        DFEntity a = EntityBuilder.newStandardEntity(schema, "A").buildEntity();
        DFEntity b = EntityBuilder.newStandardEntity(schema, "B").addIntField("aid").buildEntity();
        DFEntity c = EntityBuilder.newStandardEntity(schema, "C").buildEntity();
        // Edges are added in order: A.id to B.aid by entity and field names, then between the id
        // fields of B and C; the second hangs under B's vertex, as the assertions below show.
        DFDataTree dt = DataTreeBuilder.newDataTreeBuilder(a, "Tree")
                .addEdge("A", "id", "B", "aid", DFRelationship.Type.ONE_TO_MANY).finishEdge()
                .addEdgeBetweenIDFields(b, c, DFRelationship.Type.ONE_TO_ONE).finishEdge().buildDataTree();
        assertSame(dt, schema.getDataTrees().findItemByName("Tree"));
        DFDataTree.Vertex vb = dt.getRootVertex().getEdges().get(0).getDestination();
        assertSame(b, vb.getEntity());
        assertSame(c, vb.getEdges().get(0).getDestination().getEntity());
        // Each of the two edges created its own relationship.
        assertEquals(2, schema.getRelationships().getItems().size());
        // an existing relationship is reused by a second tree
        DataTreeBuilder.newDataTreeBuilder(a, "Tree2").addEdge("A", "id", "B", "aid", DFRelationship.Type.ONE_TO_MANY)
                .finishEdge().buildDataTree();
        assertEquals(2, schema.getRelationships().getItems().size());
        // and so is one made for a reversed edge
        for (String tree : new String[]{"Tree3", "Tree4"}) {
            // Tree3 and Tree4 are rooted at C with the same reversed B-to-C edge.
            DataTreeBuilder.newDataTreeBuilder(c, tree).addEdge("B", "id", "C", "id", DFRelationship.Type.MANY_TO_ONE)
                    .setReverse(true).finishEdge().buildDataTree();
        }
        // 2 + 1: the first reversed edge adds a relationship, and the second tree reuses it.
        assertEquals(3, schema.getRelationships().getItems().size());
    }

    @Test
    public void entityDataBuilderInsertsUpdatesDeletes() throws Throwable {
        EntityBuilder eb = EntityBuilder.newStandardEntity(schema, "E").addTextField("Name").addIntField("N");
        DFEntity e = eb.buildEntity();
        // Values follow the entity's field order, Name then N; N is given as the string "1" for
        // one row and as ints for the others.
        EntityDataBuilder.newEntityDataBuilder(schema, "E").insert("a", "1").insert("b", 2).insert("c", 3).perform();
        DFEntityDataProvider edp = DFEntityDataProviders.find(e);
        // Sorted by N descending, so the first id is row "c" with N = 3.
        List<? extends Comparable<?>> ids = edp.queryForIds(com.im.df.api.dml.DFTermExpression.ALL_DATA,
                SortDirective.create(eb.getField("N"), false), null);
        assertEquals(3, ids.size());
        Map<String, Object> first = edp.getData(ids.subList(0, 1), null).get(ids.get(0));
        assertEquals("c", first.get(eb.getField("Name").getId()));
        // fields("N") limits the following values to N; the string "30" is stored as the integer
        // 30, and the second id (row "b") is deleted.
        EntityDataBuilder.newEntityDataBuilder(e).fields("N").update(ids.get(0), "30").delete(ids.get(1)).perform();
        assertEquals(30, edp.getData(ids.subList(0, 1), null).get(ids.get(0)).get(eb.getField("N").getId()));
        // Three rows minus one deletion leaves 2.
        assertEquals(2, edp.getRowCount(null));
    }

    @Test
    public void relationshipDataBuilderFindsManyToManyDirection() throws Throwable {
        DFEntity a = EntityBuilder.newStandardEntity(schema, "A").buildEntity();
        DFEntity b = EntityBuilder.newStandardEntity(schema, "B").buildEntity();
        // Many-to-many relationship from A's id to B's, created with a null environment.
        DFRelationship rel = RelationshipBuilder.createRelationship(schema, a.getIdField(), b.getIdField(), "AB",
                DFRelationship.Type.MANY_TO_MANY, false, null);
        // The data builder is given B before A, the reverse of the relationship, so it must pick
        // the relationship's reverse direction.
        RelationshipDataBuilder.create(b, "id", a, "id").perform();
        // A lock can be obtained on the reverse direction's data provider, and no extra
        // relationship was created.
        assertTrue(DIFUtilities.getLockable(schema.getDataProvider().getRelationshipDataProvider(rel.getReverse())).obtainLock("x").isValid());
        assertEquals(Arrays.asList(rel), schema.getRelationships().getItems());
    }
}
