/*
 * Runs queries on a form loaded from form/form.xml: counting nested widgets and used fields,
 * finding widgets by type, id and name, converting between grid cells and pixels, and applying the
 * value convertors of conditional formatting field types. form() loads a fresh form for every
 * test, so the tests share no state.
 */
package com.beldetia.ijc.form;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.ButtonWidget;
import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.LabelWidget;
import com.beldetia.ijc.form.api.PanelWidget;
import com.beldetia.ijc.form.api.util.WidgetUtils;
import com.beldetia.ijc.form.api.util.WidgetsCollection;
import com.beldetia.ijc.junit.IJCTestCase;
import com.im.ijc.cf.api.CFFieldType;

import java.awt.Rectangle;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The widget queries the validator uses, grid layout maths and value convertors.
 */
public class WidgetQueriesTest extends IJCTestCase {

    private Form form() throws Exception {
        return Form.load(getDataFileContent("form/form.xml"));
    }

    @Test
    public void findsNestedWidgetsAndFields() throws Exception {
        Form form = form();
        // The count includes widgets nested in the panel.
        assertEquals(13, WidgetsCollection.from(form).size());
        assertEquals("id5", WidgetUtils.findWidgetsOfType(form, ButtonWidget.class).get(0).getId());
        assertEquals(1, WidgetUtils.findWidgetsOfType(form, PanelWidget.class).size());
        Set<FieldReference> fields = WidgetUtils.findUsedFields(form);
        // The fields come back as a set, so a field used by more than one widget counts once.
        assertEquals(19, fields.size());
        assertTrue(fields.contains(new FieldReference("E1", "ID")));
        assertTrue(fields.contains(new FieldReference("E1", "RD")));
    }

    @Test
    public void looksUpTopLevelWidgetsByIdAndName() throws Exception {
        Form form = form();
        assertTrue(form.getWidgetById("id3") instanceof LabelWidget);
        // id5 is the button found by type above, yet the lookup by id returns null, because it
        // searches only the top level.
        assertNull(form.getWidgetById("id5"));
        assertEquals(1, form.getWidgetsByName("w3").size());
        assertEquals(0, form.getWidgetsByName("w5").size());
    }

    @Test
    public void gridLayoutConvertsBothWays() throws Exception {
        // 900 px wide in 10 columns of 90 px, rows of 25 px
        Form form = form();
        // Worked example: column 1 × 90 = 90, row 2 × 25 = 50, 3 columns × 90 = 270, and 2 rows ×
        // 25 = 50.
        assertEquals(new Rectangle(90, 50, 270, 50), form.getLayout().toAbsolute(new Rectangle(1, 2, 3, 2)));
        // 95 / 90 gives column 1 and 74 / 25 gives row 2. The small 10 × 5 area still rounds up to
        // one whole cell each way.
        assertEquals(new Rectangle(1, 2, 1, 1), form.getLayout().fromAbsolute(new Rectangle(95, 74, 10, 5)));
    }

    @Test
    public void convertorsOfEachFieldType() {
        // Text is parsed by field type: "42" becomes Integer 42, "2.5" a Double, the number 5 the
        // text "5", and "1000" the Date at 1000 ms.
        assertEquals(42, CFFieldType.INTEGER.getConvertor().convert("42"));
        assertEquals(2.5d, CFFieldType.FLOAT.getConvertor().convert("2.5"));
        assertEquals("5", CFFieldType.TEXT.getConvertor().convert(5));
        assertEquals(new Date(1000), CFFieldType.DATE.getConvertor().convert("1000"));
    }
}
