/*
 * Runs JCCNewCTFieldNT's name look-ups against the recording JCCOracle. The names list set before
 * each call is what the dictionary query answers, so each case shows which answer the code accepts
 * and whether a DROP TRIGGER is sent. The second test builds a real chemical terms field and
 * inspects the all_source query and its arguments.
 */
package com.beldetia.ijc.db.jcc;

import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.beldetia.ijc.db.jcc.dif.JCCFieldChemicalTerms;
import com.beldetia.ijc.db.jcc.dif.JCCNewCTFieldNT;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The chemical terms function and trigger of a column are told from another column's by their
 * whole name; the function source is read without an owner filter when the table has no schema.
 */
public class JCCChemicalTermsNamesTest {

    @Test
    public void anotherColumnsFunctionOrTriggerIsNotTaken() throws Exception {
        JCCOracle db = new JCCOracle();
        // FN_H2_... belongs to a column H2 and FN_HX... lacks the underscore after H, so neither
        // names column h; only FN_H_1700000001 does.
        db.names = Arrays.asList("FN_H2_1700000000");
        assertNull(JCCNewCTFieldNT.findCTFunctionName(db.platform.getJdbcTemplate(), null, "h"));
        db.names = Arrays.asList("FN_HX1700000000");
        assertNull(JCCNewCTFieldNT.findCTFunctionName(db.platform.getJdbcTemplate(), null, "h"));
        db.names = Arrays.asList("FN_H2_1700000000", "FN_H_1700000001");
        assertEquals("FN_H_1700000001", JCCNewCTFieldNT.findCTFunctionName(db.platform.getJdbcTemplate(), null, "h"));
        db.names = Arrays.asList("CT_H2_1700000000");
        // Only CT_H2_... is answered, so no trigger of column h exists and none may be dropped.
        JCCNewCTFieldNT.dropCTTriggerIfExists(db.platform.getJdbcTemplate(), "MOLS", "MOLS", "h");
        assertFalse(db.sql.toString(), db.sql.toString().contains("DROP TRIGGER"));
    }

    @Test
    public void formulaOfATableWithoutSchemaIsReadWithoutOwner() throws Exception {
        JCCOracle db = new JCCOracle();
        JCCEntity e = JCCJobsTest.newEntity(db);
        JCCNewCTFieldNT nt = (JCCNewCTFieldNT) JCCOracle.newType(e.getFields().getNewTypes(), JCCNewCTFieldNT.class);
        ((SGCNewCTFieldNTO) nt.getOptions()).setFormula("mass()");
        JCCFieldChemicalTerms ct = (JCCFieldChemicalTerms) nt.create(db.env).iterator().next();
        String fn = "FN_" + ct.getColumns().get(0).getColumnName().toUpperCase() + "_1700000000";
        db.names = Collections.singletonList(fn);
        ct.getFormula();
        String sql = db.last("SELECT text FROM all_source");
        assertFalse(sql, sql.contains("owner"));
        // The only argument recorded with that query is the function name, so no owner value was
        // bound.
        assertEquals(Collections.singletonList(fn), db.args.get(db.sql.lastIndexOf(sql)));
    }
}
