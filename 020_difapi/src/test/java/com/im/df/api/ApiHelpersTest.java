/*
 * Checks small API helpers. Selections are remapped by row id when rows are reordered, and field
 * implementation-type strings of the form kind#capability are split into a field kind, a
 * capability type and capability classes. Chemical-terms types are mapped from generic column
 * types, and molecule text is read as SMILES or as a molfile depending on its line count.
 */
package com.im.df.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.SelectionDescription;
import com.im.df.util.CTFieldType;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ApiHelpersTest {

    /**
     * Every implementation-type constant in these tests begins with this prefix.
     */
    private static final String P = "IJC_Default_Implementation_v1_";

    @Test
    public void selectionFollowsRowsToTheirNewPositions() {
        List<Integer> oldIds = Arrays.asList(10, 20, 30, 40);
        // create sorts the positions and drops duplicates, so [3, 1, 1] gives [1, 3].
        SelectionDescription sel = SelectionDescription.create(Arrays.asList(3, 1, 1));
        assertEquals(Arrays.asList(1, 3), com.google.common.collect.Lists.newArrayList(sel));
        // Positions 1 and 3 hold ids 20 and 40. Id 20 is gone from the new order [40, 30, 10], and
        // 40 now sits at position 0, so only 0 is left.
        SelectionDescription moved = SelectionDescription.create(sel, oldIds, Arrays.asList(40, 30, 10));
        assertEquals(SelectionDescription.create(Arrays.asList(0)), moved);
        // The only selected id, 40, is not among the new rows, so the result is EMPTY.
        assertEquals(SelectionDescription.EMPTY, SelectionDescription.create(moved, Arrays.asList(40), Arrays.<Integer>asList()));
    }

    @Test
    public void fieldImplementationTypesSplitIntoKindAndCapabilities() {
        // The float chemical-terms type splits into the chemical-terms field kind and the float
        // capability type.
        String ct = CTFieldType.FLOAT.getTypeImplConstant();
        assertEquals(P + "DBChemicalTermsField", DBImplPrivateConstants.getFieldType(ct));
        assertEquals(P + "DBFloatField", DBImplPrivateConstants.getCapabilityType(ct));
        // The chemical-terms capability class is the second of the classes returned for this type.
        assertEquals(DFFieldChemicalTermsCapability.class, DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(ct)[1]);
        String url = P + "DBStandardField#" + P + "DBDynamicURLField";
        assertArrayEquals(new Class[]{DFFieldURLCapability.class, DFFieldCalcCapability.class},
                DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(url));
        assertArrayEquals(new Class[]{DFFieldIntegerCapability.class},
                DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(P + "DBStandardField#" + P + "DBIntegerImpl"));
        // A capability part the helper does not know gives null rather than an empty array.
        assertNull(DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(P + "DBStandardField#Other"));
        // Only the field kind decides whether a field is calculated. The URL type counts as
        // calculated in its capabilities but still has the standard kind.
        assertFalse(DBImplConstants.isCalculatedField(url));
        assertTrue(DBImplConstants.isCalculatedField(P + "DBCalculatedField#" + P + "DBFloatField"));
        assertFalse(DBImplConstants.isCalculatedField(ct));
        assertTrue(DBImplConstants.isGridView(P + "GridView"));
        assertFalse(DBImplConstants.isGridView(P + "FormView"));
        assertEquals(CTFieldType.BOOLEAN, CTFieldType.findByGenericType(GenericColumnType.BOOLEAN));
        // DATE has no chemical-terms type, so the lookup gives null.
        assertNull(CTFieldType.findByGenericType(GenericColumnType.DATE));
    }

    @Test
    public void structureTextIsReadInItsOwnFormat() {
        // Trimming removes the only newline, so "CCO\n" is read as SMILES. The molfile keeps
        // newlines inside its text and is read as "mol".
        assertEquals("smiles", new MarvinStructure("CCO\n").getNative().getFormat());
        assertEquals("mol", new MarvinStructure("\n  sketch\n\n  1  0  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0\nM  END\n").getNative().getFormat());
    }
}
