/*
 * Builds a substructure term on a JCC entity's structure field and checks that the Oracle
 * cartridge appender factory renders it as a jc_compare condition with two bind parameters: the
 * query structure and an options string. It also checks that this factory returns null for a field
 * that is not a structure field, such as the id field. Finally, it checks that
 * AppenderFactory.findFieldMatch picks the JCC match for the same field, which renders a
 * sample_search condition instead.
 */
package com.beldetia.ijc.db.oracle.cartridge.query;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.beldetia.ijc.db.jcc.JCCJobsTest;
import com.beldetia.ijc.db.jcc.JCCOracle;
import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The Oracle cartridge's structure condition (jc_compare) as SQL text, and its place after the
 * JCC factory, which takes the JCC entities' fields.
 */
public class OracleCartridgeQueryTest {

    @Test
    public void jcCompareWithOptionsAndTheFactoryOrder() throws Exception {
        JCCOracle db = new JCCOracle();
        JCCEntity e = JCCJobsTest.newEntity(db);
        DFField structure = DFFields.findStructureField(e);
        JChemSearchOptions opts = new JChemSearchOptions(2);
        // With non-hits returned, the options string passed to jc_compare is expected to contain
        // "earlyResults:0".
        opts.setReturnsNonHits(true);
        Map<String, Object> options = Collections.<String, Object>singletonMap("jchemSearchOptions", opts);
        DFTermExpression expr = new DFTermExpression(Operators.STRUCTURE_SUBSTRUCTURE, Arrays.asList(new DFTermField(structure),
                new DFTermValue(new MarvinStructure("c1ccccc1"), "c1ccccc1")), options);
        // The translator must accept the term as plain SQL rather than handling it another way.
        assertEquals(SQLTranslator.ExpressionType.SQL, new JccSqltranslator().accept(expr));

        AbstractFieldMatch m = (AbstractFieldMatch) new OracleCartridgeAppenderFactory.OracleCartridgeAppenderFactoryProvider()
                .create(db.info).createFieldOpClause(structure, Operators.STRUCTURE_SUBSTRUCTURE, options);
        SQLSelectStatement stmt = new SQLSelectStatement("MOLS", "ID");
        // The match needs this order: field, then prepare with the statement, then value, and only
        // then createFragment, which adds the bind parameters to the statement.
        m.setField(structure);
        m.prepare(stmt);
        m.setValue(new MarvinStructure("c1ccccc1"));
        assertEquals("jc_compare(MOLS.STRUCTURE, ?, ?) = 0", m.createFragment(stmt));
        // The first bind parameter is the query as SMILES text; the second is the options text.
        assertEquals("c1ccccc1", stmt.getParameters().get(0).getValue());
        assertTrue(String.valueOf(stmt.getParameters().get(1).getValue()).contains("earlyResults:0"));
        // Returns null for the id field, which leaves that field to other factories.
        assertNull(new OracleCartridgeAppenderFactory.OracleCartridgeAppenderFactoryProvider().create(db.info)
                .createFieldOpClause(e.getIdField(), Operators.STRUCTURE_SUBSTRUCTURE, options));

        // Given StructureSearchOptions rather than JChemSearchOptions, the lookup yields the JCC
        // match. It puts the search type into the SQL as a literal and binds only the structure.
        AbstractFieldMatch first = (AbstractFieldMatch) AppenderFactory.findFieldMatch(db.info, structure, Operators.STRUCTURE_SUBSTRUCTURE,
                Collections.<String, Object>singletonMap("jchemSearchOptions", new StructureSearchOptions(2)));
        SQLSelectStatement jcc = new SQLSelectStatement("MOLS", "ID");
        first.setField(structure);
        first.prepare(jcc);
        first.setValue(new MarvinStructure("C"));
        assertEquals("CHORAL_OWNER.sample_search(MOLS.STRUCTURE, ?, 'SUBSTRUCTURE') = 1", first.createFragment(jcc));
    }
}
