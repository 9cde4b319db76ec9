/*
 * Stores and reads per-user inventory rows, each holding schema, item, user, type and an INFO
 * text. Every statement is named SQL looked up in the SqlTemplates that match the data source URL.
 * Queries turn each row into a DTO through the inner row mapper, which reads INFO as a CLOB
 * through the platform's LobHandler. addUserInventory is an upsert: inside one transaction it
 * first runs an update and inserts only when that update touched no row.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import static java.sql.Types.VARCHAR;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Handles the IJC_ITEM_USER table, which stores arbitrary information about an
 * item
 */
public final class IjcItemInventoryDaoImpl extends JdbcDaoSupport implements IjcItemInventoryDao {

    private final DatabasePlatform platform;
    /**
     * Taken from the platform once at construction and shared by every row mapper instance for
     * reading the INFO CLOB.
     */
    private final LobHandler lobH;

    public IjcItemInventoryDaoImpl(DatabasePlatform platform) {
        super();
        this.platform = platform;
        this.lobH = platform.getDBInfo().getLobHandler();
        // JdbcDaoSupport builds its JdbcTemplate when the data source is set, so this call is what
        // runs the createJdbcTemplate override below.
        this.setDataSource(platform.getDataSource());
    }

    /**
     * Resolved again on every call from the data source URL; the cast throws ClassCastException if
     * the platform's data source is not a BaseDataSource.
     */
    private SqlTemplates getSqlTemplates() {
        BaseDataSource bds = (BaseDataSource) platform.getDataSource();
        DbHandle handle = DbHandle.forUri(bds.getUrl());
        return SqlTemplates.get(handle);
    }

    @Override
    protected JdbcTemplate createJdbcTemplate(DataSource dataSource) {
        JdbcTemplate jdbct = super.createJdbcTemplate(dataSource);
        // Asks the driver to pull up to 1000 rows per round trip for every query this DAO runs.
        jdbct.setFetchSize(1000);
        return jdbct;
    }

    /**
     * Shared by all four query methods, so each returns DTOs with the same five fields read from
     * the same column names.
     */
    private final class IjcItemUserRowMapper extends RowMapperWithOptimizedClob<IjcItemInventoryDto> {

        @Override
        public IjcItemInventoryDto mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String schemaId = resultSet.getString("SCHEMA_ID");
            String itemId = resultSet.getString("ITEM_ID");
            String username = resultSet.getString("USERNAME");
            String type = resultSet.getString("TYPE");
            String info = getClobAsString(resultSet, "INFO", lobH);
            return new IjcItemInventoryDto(schemaId, itemId, username, type, info);
        }
    }

    @Override
    public IjcItemInventoryDto getUserInventory(String schemaId, String itemID, String user, String containerType) {
        // The four values bind as VARCHAR in this order, so the named SQL must list its
        // placeholders as schema, item, user, type.
        List<? extends IjcItemInventoryDto> list = getJdbcTemplate().query(getSqlTemplates().getSql("sql-select-from-ijc-item-user"), new Object[]{schemaId, itemID, user, containerType}, new int[]{VARCHAR, VARCHAR, VARCHAR, VARCHAR}, new IjcItemUserRowMapper());
        // Null both when nothing matches and when more than one row matches; two matching rows
        // give null, not the first one.
        return list.size() == 1 ? list.get(0) : null;
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForType(String schemaId, String type) {
        return getJdbcTemplate().query(getSqlTemplates().getSql("sql-select-from-ijc-item-user-for-type"), new Object[]{schemaId, type}, new int[]{VARCHAR, VARCHAR}, new IjcItemUserRowMapper());
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForUser(String schemaId, String user, String inventoryType) {
        return getJdbcTemplate().query(getSqlTemplates().getSql("sql-select-from-ijc-item-user-for-user"), new Object[]{schemaId, user, inventoryType}, new int[]{VARCHAR, VARCHAR, VARCHAR}, new IjcItemUserRowMapper());
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForItem(String schemaId, String itemID, String inventoryType) {
        return getJdbcTemplate().query(getSqlTemplates().getSql("sql-select-from-ijc-item-user-for-item"), new Object[]{schemaId, itemID, inventoryType}, new int[]{VARCHAR, VARCHAR, VARCHAR}, new IjcItemUserRowMapper());
    }

    @Override
    public void addUserInventory(final IjcItemInventoryDto inventory) {
        // A fresh TransactionTemplate per call, so the update and a possible insert commit or roll
        // back together.
        TransactionTemplate tt = new TransactionTemplate(platform.getTransactionManager());
        tt.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                SqlTemplates sqlt = getSqlTemplates();
                // The data value is bound first and the four key values after it, matching an
                // update that sets the data and filters on the key.
                int rows = getJdbcTemplate().update(sqlt.getSql("sql-update-ijc-item-user"),
                        new Object[]{
                            inventory.getData(),
                            inventory.getSchemaId(), inventory.getItemId(), inventory.getOwner(), inventory.getInventoryType()}, new int[]{VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR});
                // No row was updated, so none exists for this key and one is inserted; an existing
                // row only has its data replaced.
                if (rows == 0) {
                    // The platform's sqlNow() value is passed into the insert template as an
                    // argument, and the bound values are the key fields followed by the data.
                    getJdbcTemplate().update(
                            sqlt.getSql("sql-insert-into-ijc-item-user", null, new Object[]{platform.sqlNow()}),
                            new Object[]{
                                inventory.getSchemaId(),
                                inventory.getItemId(),
                                inventory.getOwner(),
                                inventory.getInventoryType(),
                                inventory.getData()
                            }, new int[]{VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR});
                }
                return null; // void object, can be any in the end.
            }
        });
    }

    @Override
    public int removeUserInventory(String schemaID, String itemID, String user, String inventoryType) {
        // Returns the number of rows the delete removed, which is 0 when no row has this key.
        return getJdbcTemplate().update(getSqlTemplates().getSql("sql-delete-from-ijc-item-user"), new Object[]{schemaID, itemID, user, inventoryType}, new int[]{VARCHAR, VARCHAR, VARCHAR, VARCHAR});
    }
}
