/*
 * Checks which DAO the factory builds for entities that carry the cartridge capability, and what
 * cartridge SQL that DAO issues. The first test builds a DAO for the Oracle platform and gives it
 * a JdbcTemplate over proxied DataSource, Connection and statements. The proxies' return values
 * come from maps of method names, and the SQL they are handed is gathered in one shared list. The
 * test then runs insert, update and delete in turn and clears the list between them. The second
 * test only compares the DAO classes chosen on two platforms.
 */
package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.jchem.JChemCartJChemBaseDao;
import com.beldetia.ijc.mdif.MEntity;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/**
 * The Oracle cartridge's structure tables: the DAOs chosen and the calls of the cartridge's
 * package they make, seen on a recording connection.
 */
public class CartridgeDaoTest {

    @Test
    public void cartridgeDaoCallsTheCartridgePackage() throws Exception {
        // The Derby helper supplies only the entity and field metadata; the DAO is built for the
        // Oracle platform, and its template is replaced below.
        DaoDb db = DaoDb.get("derby");
        MEntity e = db.entity("CART");
        DaoDb.TField structure = db.field(e, "cd_structure", byte[].class, ColumnSQLType.BLOB);
        TJChem cap = new TJChem(e);
        cap.setStructureField(structure);
        e.addCapability(cap);
        DFDao dao = DFDaoFactory.createDao(DaoDb.oracle(), e);

        List<String> sql = new ArrayList<>();
        Map<String, Object> call = new HashMap<>();
        // getObject hands back an array holding the single key 5, which insert then reports as the
        // new row's id.
        call.put("getObject", DaoDb.proxy(Array.class, Collections.singletonMap("getArray", new BigDecimal[]{new BigDecimal(5)})));
        // One map serves both statement proxies, so the callable and prepared statements each
        // report 2 from executeUpdate.
        call.put("executeUpdate", 2);
        Map<String, Object> con = new HashMap<>();
        con.put("prepareCall", DaoDb.proxy(CallableStatement.class, call, sql));
        con.put("prepareStatement", DaoDb.proxy(PreparedStatement.class, call, sql));
        ((JChemCartJChemBaseDao) dao).setJdbcTemplate(new JdbcTemplate((DataSource) DaoDb.proxy(DataSource.class,
                Collections.singletonMap("getConnection", DaoDb.proxy(Connection.class, con, sql)))));

        DFUpdateInfo info = dao.insert(Collections.singletonMap("cd_structure", "CCO"), null, DaoDb.env());
        assertEquals(5, info.getId());
        assertTrue(sql.contains("{call ? := jchem_table_pkg.jc_insertb(?, 'CART', 'jchemproperties', 'false', 'true', null)}"));

        // Cleared so that each later check sees only the SQL of its own call.
        sql.clear();
        assertTrue(dao.update(DFUpdateDescription.create(e, 7, Collections.singletonMap("cd_structure", "CCC")), false, DaoDb.env())
                .getUpdatedIds().contains(7));
        assertTrue(sql.contains("call jchem_table_pkg.jc_updateb(?, 'CART', ?, 'jchemproperties')"));

        sql.clear();
        // Delete issues the cartridge delete call first and then a plain statement over the listed
        // ids; the expected list pins both texts and their order.
        assertEquals(Arrays.asList(1, 2), dao.deleteIds(Arrays.asList(1, 2), DaoDb.env()));
        assertEquals(Arrays.asList("call jchem_table_pkg.jc_delete('CART', ?, 'jchemproperties')", "WHERE ID IN ( 1,2 )"), sql);
    }

    @Test
    public void standardCartridgeTablesTakeKeysFromSequencesOnOracleOnly() throws Exception {
        // The same entity yields different DAO classes on the two platforms: a key-from-sequence
        // DAO on Oracle, and an after-insert DAO on Derby.
        MEntity e = DaoDb.get("derby").entity("STD");
        e.addCapability((DFCapability) DaoDb.proxy(JChemCartridgeStandardCapability.class, Collections.emptyMap()));
        assertTrue(DFDaoFactory.createDao(DaoDb.oracle(), e) instanceof PKFromSequenceJdbcDao);
        assertTrue(DFDaoFactory.createDao(DaoDb.get("derby").platform, e) instanceof PKAfterInsertDao);
    }
}
