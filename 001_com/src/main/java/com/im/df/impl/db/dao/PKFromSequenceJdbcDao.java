package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFUpdateInfo;

import java.util.Map;

import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Dao implementation which grab primary key value from configured sequence.
 * In {@link PKFromSequenceJdbcDao} new row can be inserted in 2 ways:
 * <ul>
 * <li>id of the row is already part of the data</li>
 * <li>id of the row should be read from DB sequence</li>
 * </ul>
 */
public final class PKFromSequenceJdbcDao extends DFDaoSupport {

    /**
     * Created on the first insert that has no id in its values, then reused for every later insert
     * through this DAO.
     */
    private DFValueGenerator incrementer;

    public PKFromSequenceJdbcDao(DFEntity entity, DatabasePlatform dbPlatform) {
        super(entity, dbPlatform);
    }

    @Override
    protected DMLImpl createDmlImpl() {
        return new SequenceDMLImpl();
    }

    /**
     * Uses the entity's own generator when the entity is a DFValueGenerator.Provider, otherwise an
     * AutoValueGenerator. The choice is cached, so later changes to the entity are not seen.
     */
    private DFValueGenerator prepareIncrementer() {
        if (incrementer == null) {
            if (getEntity() instanceof DFValueGenerator.Provider) {
                incrementer = ((DFValueGenerator.Provider) getEntity()).getValueGenerator();
            } else {
                incrementer = new AutoValueGenerator();
            }
        }
        return incrementer;
    }

    protected DFUpdateInfo insertUsingSequence(Map<String, Object> values,
                                               Map<String, Object> insertOptions,
                                               DFEnvironmentRW env) {
        DFField idField = entity.getIdField();
        String idFieldId = idField.getId();

        Comparable<?> id = null;
        // Only the presence of the key matters: a key mapped to null still skips the generator,
        // and id stays null.
        if (values.containsKey(idFieldId)) {
            //case 1: id is part of the provided values
            // do nothing - we'll use this value
        } else {
            //case 2: id will be created by the value generator
            id = prepareIncrementer().createValue();
        }

        // With a null id the creator inserts only the columns in values, so the id comes from
        // values or from the database.
        RowInsertPreparedStatementCreator ripsc =
                new RowInsertPreparedStatementCreator(id, values, idField, entity, platform); //id might be null at the moment
        try {
            KeyHolder keyHolder = new GeneratedKeyHolder();

            int rows = getJdbcTemplate().update(ripsc, keyHolder);
            // Any count other than exactly one affected row is treated as a failed insert.
            if (rows != 1) {
                throw new RuntimeException("Row was not inserted.");
            }

            if (id == null) {
                id = (Comparable) values.get(idFieldId);
            }

            // A table whose only key column is Oracle's ROWID has no value to read from the data,
            // so the ROWID returned as a generated key is used as the id, in its string form.
            if ((id == null) && platform.getDBInfo().getDBType() == DBType.ORACLE) {
                // added to handle tables with just ROWID as primary key.
                final String rowid = "ROWID";
                String[] cols = DifDaoUtils.columnNamesForField(idField);
                if (cols.length == 1 && rowid.equalsIgnoreCase(cols[0])) {
                    Map<String, Object> keys = keyHolder.getKeys();
                    Object value = keys.get(rowid);
                    if (value != null) {
                        id = value.toString();
                    }
                }
            }
            if (id == null) {
                throw new IllegalStateException("Could not get ID of inserted row");
            }
            // This writes into the caller's map, so the caller sees the id that was saved.
            values.put(idFieldId, id); //fill the created value in the values so we know what was saved
            return DFUpdateInfo.create(entity.getSchema().getHandle(), id, false);
        } catch (UncategorizedSQLException exc) {
            String msg = exc.getMessage();
            // This is matched on the message text. A matching failure returns id -1 with the flag
            // set to true instead of throwing; every other SQL failure is rethrown.
            if (msg != null && msg.contains("Structure is a duplicate of structure with")) {
                return DFUpdateInfo.create(entity.getSchema().getHandle(), -1, true);
            } else {
                throw exc;
            }
        }
    }

    private final class SequenceDMLImpl extends AbstractStandardDMLImpl {
        @Override
        public DFUpdateInfo insert(Map<String, Object> data, Map<String, Object> insertOptions, DFEnvironmentRW env) {
            return insertUsingSequence(data, insertOptions, env);
        }
    }
}
