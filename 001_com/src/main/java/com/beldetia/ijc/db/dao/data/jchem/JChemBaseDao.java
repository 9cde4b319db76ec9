/*
 * Reads and writes molecules in a JChem-Base table. Inserts and structure-changing updates go
 * through UpdateHandler, updates that leave the structure untouched are handed to doSQLUpdate, and
 * deletions become an IN-list WHERE clause on the id column passed to UpdateHandler.deleteRows.
 * The inner DML implementation keeps one UpdateHandler and its connection across consecutive
 * inserts made under the same lock. When the entity's lockable reports an unlock, that handler is
 * closed and its connection released. Each structure update instead opens and closes its own
 * handler and connection.
 */
package com.beldetia.ijc.db.dao.data.jchem;

import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.DataModificationException;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoSupport;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.ddl.JChemCols;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Data access to molecules stored in JChem-Base DB.
 *
 */
public final class JChemBaseDao extends AbstractJChemDao {

    private static final Logger LOG = Logger.getLogger(JChemBaseDao.class.getName());

    /**
     * Required DB capability of the entity; update writes to the first of its table infos.
     */
    private final DBEntityCapability dbEntityCapability;

    public JChemBaseDao(DFEntity ety, DatabasePlatform platform) {
        // The JChemBaseEntityCapability found on the entity is handed to the superclass as its
        // JChem capability.
        super(ety, platform, (JChemEntityCapability) DIFUtilities.findCapability(ety, JChemBaseEntityCapability.class));
        this.dbEntityCapability = (DBEntityCapability) DIFUtilities.findCapability(ety, DBEntityCapability.class);
        // Guava's checkNotNull throws NullPointerException, so an entity without this capability
        // cannot get a DAO.
        Preconditions.checkNotNull(dbEntityCapability, "Entity must have a DBEntityCapability capability");
        LOG.log(Level.FINE, "Created JChemBaseDao for entity {0}", ety.getName());
    }

    @Override
    protected DFDaoSupport.DMLImpl createDmlImpl() {
        // Each call yields a fresh DML implementation with its own empty UpdateHandler cache.
        return new JChemBaseDMLImpl();
    }

    /**
     * True for chemical-terms fields and for fields mapped to any column that JChemCols
     * recognizes; prepareUpdateHandlerStateForInsert skips such fields, so they are never passed
     * to UpdateHandler as additional columns.
     */
    private static boolean isJChemField(DFField field) {
        if (DFFields.isChemicalTerms(field)) {
            return true;
        }
        for (String colName : DifDaoUtils.columnNamesForField(field)) {
            if (JChemCols.isJChemColumn(colName)) {
                return true;
            }
        }
        return false;
    }



    ////
    // DMLImpl implementation (update/insert)
    ////
    private class JChemBaseDMLImpl implements DFDaoSupport.DMLImpl {

        /**
         * May contain the current UpdateHandler configuration for reuse between inserts. Null
         * if not used.
         */
        private UpdateHandlerState updateHandlerState;

        /**
         * Pulls the structure and optional id out of data, applies the empty-structure rule, gets
         * a cached or new handler, sets options, id, structure and extra column values, then
         * inserts and wraps the returned cd_id. For example, data {structure, id 5, name "x"}
         * gives a handler in supplied-ID mode with "x" at additional column 1.
         */
        @Override
        public DFUpdateInfo insert(Map<String, Object> data, Map<String, Object> insertOptions, DFEnvironmentRW env) {
            DFLock lock = env.getLock();
            String idFieldId = entity.getIdField().getId();
            String structureFieldId = jchemEntCapability.getStructureField().getId();
            String mol = null;
            // -1 marks "no id supplied"; a Number id is narrowed with intValue.
            int id = -1;
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String fieldId = entry.getKey();
                Object value = entry.getValue();
                // The structure may be a Structure (its encoded mol is used), a String or null;
                // any other type raises IllegalArgumentException with a localized message.
                if (fieldId.equals(structureFieldId)) {
                    if (value instanceof Structure) {
                        mol = ((Structure) value).getEncodedMol();
                    } else if (value instanceof String) {
                        mol = (String) value;
                    } else if (value == null) {
                        mol = null;
                    } else {
                        String msg = NbBundle.getMessage(JChemBaseDao.class, "EXC_unexpValueForStruct", value.getClass().getName());
                        throw new IllegalArgumentException(msg);
                    }
                } else if (fieldId.equals(idFieldId) && value instanceof Number) {
                    id = ((Number) value).intValue();
                }
            }
            // Null and empty string are treated alike; they are rejected unless the entity allows
            // empty structures, in which case an empty string is stored.
            if (mol == null || mol.length() == 0) {
                if (!jchemEntCapability.isEmptyStructuresAllowed()) {
                    throw new IllegalArgumentException(NbBundle.getMessage(JChemBaseDao.class, "MSG_EmptyStructureNotAllowed"));
                } else {
                    mol = "";
                }
            }

            try {
                //check: find out whether have to use new UpdateHandler or can use existing
                UpdateHandlerState uhs = prepareUpdateHandlerStateForInsert(lock, id != -1, data);
                UpdateHandler uh = uhs.uh;
                // configure UpdateHandler for this operation
                uh.setDuplicateFiltering(jchemEntCapability.isDuplicateFiltering() ? 1 : 2);
                uh.setEmptyStructuresAllowed(jchemEntCapability.isEmptyStructuresAllowed());
                boolean chiralFlag = false;
                // A "setChiralFlag" option must map to a Boolean; a missing map or key leaves the
                // flag false.
                if (insertOptions != null && insertOptions.containsKey("setChiralFlag")) {
                    chiralFlag = (Boolean) insertOptions.get("setChiralFlag");
                }
                uh.setSetChiralFlag(chiralFlag);

                // The id is set only when supplied, matching the mode the handler was created in.
                if (id != -1) {
                    uh.setID(id);
                }
                uh.setStructure(mol);
                // configure additional columns
                int col = 1;
                for (DFField field : uhs.extraFields) {
                    DBFieldCapability cap = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
                    // A field without a DB capability gets no column index.
                    if (cap == null) {
                        continue;
                    }

                    Object value = data.get(field.getId());
                    List<DBFieldCapability.DBColumn> cols = cap.getColumns();
                    for (int j = 0; j < cols.size(); j++) {
                        // extractAndPrepareVariable turns the field value into the value for
                        // column j of that field.
                        Object v = extractAndPrepareVariable(cap, value, j);
                        uh.setValueForAdditionalColumn(col++, v, cols.get(j).getJdbcType());
                    }

                }
                // real per-molecule operation
                int cd_id = uh.execute(true); // insert
                return createDFUpdateInfo(cd_id);
            } catch (SQLException sqle) {
                // SQL failures go through the DAO's exception translator; the cached handler state
                // is left in place.
                throw DBUtils.translate(getExceptionTranslator(), sqle.getMessage(), null, sqle);
            }
        }

        @Override
        public DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, DFEnvironmentRW env) {
            UpdateHandler uh = null;
            List<String> extraCols = Lists.newArrayList();
            List<Object> extraValues = Lists.newArrayList();

            String mol = null;

            Map<String, Object> data = updateDescriptor.getValuesToUpdate();

            boolean duplicateFiltering = jchemEntCapability.isDuplicateFiltering();

            String structureFieldId = jchemEntCapability.getStructureField().getId();
            if (!data.keySet().contains(structureFieldId)) {
                //no structure field is changed, perform a simpler update
                return doSQLUpdate(updateDescriptor, readOriginalData, env);
            } else {
                // Original values are read before anything changes, and only when asked for.
                Map<Object, Map<String, Object>> originalData = readOriginalData ? retrieveOriginalData(updateDescriptor, env) : null;
                DFContainer<DFField> fields = getEntity().getFields();
                try {
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        String fieldId = entry.getKey();
                        Object value = entry.getValue();
                        if (fieldId.equals(structureFieldId)) {
                            if (value instanceof Structure) {
                                mol = ((Structure) value).getEncodedMol();
                            } else if (value instanceof String) {
                                mol = (String) value;
                            } else if (value == null) {
                                mol = null;
                            } else {
                                throw new DataModificationException("Unexpected value for structure");
                            }
                        } else {
                            // Each non-structure field adds all its columns in order, keeping
                            // extraCols and extraValues parallel, so value i lands in additional
                            // column i+1.
                            DFField fld = fields.findItemById(fieldId);
                            DBFieldCapability cap = (DBFieldCapability) DIFUtilities.findCapability(fld, DBFieldCapability.class);
                            List<DBFieldCapability.DBColumn> cols = cap.getColumns();
                            for (int j = 0; j < cols.size(); j++) {
                                DBFieldCapability.DBColumn col = cols.get(j);
                                extraCols.add(col.getColumnName());
                                Object v = extractAndPrepareVariable(cap, value, j);
                                extraValues.add(v);
                            }
                        }
                    }
                    // Same empty-structure rule as insert, but raised as DataModificationException
                    // so that it ends up in the returned result.
                    if (mol == null || mol.length() == 0) {
                        if (!jchemEntCapability.isEmptyStructuresAllowed()) {
                            throw new DataModificationException(NbBundle.getMessage(JChemBaseDao.class, "MSG_EmptyStructureNotAllowed"));
                        } else {
                            mol = "";
                        }
                    }
                    String extras = null;
                    if (extraCols.isEmpty()) {
                        extras = "";
                    } else {
                        if (extraCols.size() != extraValues.size()) {
                            throw new DataModificationException("Different number of extra columns and values");
                        }
                        extras = DBUtils.join(extraCols, ", ");
                    }

                    // The inner finally closes the handler before the outer finally releases this
                    // connection, on success and on failure alike.
                    ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), propertyTableName.toString());
                    try {
                        try {
                            // Mode 0 here, while inserts use 1 or 2; the target is the first table
                            // of the entity.
                            uh = new UpdateHandler(conh, 0, dbEntityCapability.getTableInfos()[0].schemaPlusTable(), extras);
                            uh.setDuplicateFiltering(duplicateFiltering ? 1 : 2);
                            uh.setEmptyStructuresAllowed(jchemEntCapability.isEmptyStructuresAllowed());
                            uh.setIgnoreChemicalTermsExceptions(true);
                            DFUpdateResult result;
                            List<? extends Comparable<?>> rowIds = updateDescriptor.getRowIds();
                            if (rowIds == null) {
                                throw new IllegalArgumentException("RowIDs must be specified, setting to query results not supported yet.");
                            } else {
                                // With duplicate filtering on, several rows given the same
                                // structure would duplicate each other, so only one row id is
                                // accepted.
                                if (rowIds.size() > 1 && duplicateFiltering) {
                                    throw new DataModificationException(NbBundle.getMessage(JChemBaseDao.class, "MSG_UpdatingMultipleStructs"));
                                } else {
                                    List updatedIds = new ArrayList();
                                    for (Comparable<?> rowId : rowIds) {
                                        // Row ids must be Integer; a Long or String id is
                                        // rejected.
                                        if (!(rowId instanceof Integer)) {
                                            throw new IllegalArgumentException("Jchem entity requires Integer as row ID (primary key)");
                                        }
                                        uh.setStructure(mol);
                                        uh.setID((Integer) rowId);
                                        Iterator it2 = extraValues.iterator();
                                        int i = 1;
                                        while (it2.hasNext()) {
                                            // Unlike insert, values are set without a JDBC type.
                                            uh.setValueForAdditionalColumn(i, it2.next());
                                            i++;
                                        }
                                        int updatedCdId = uh.execute(true);
                                        // A negative result is the negated id of a row that
                                        // already holds the structure; -42 reports row 42. Rows
                                        // handled earlier in the loop have already been executed.
                                        if (updatedCdId < 0) {
                                            int dupId = -updatedCdId;
                                            String msg = NbBundle.getMessage(JChemBaseDao.class, "MSG_UpdatingRowsCauseDuplicate", rowId, dupId);
                                            throw new DataModificationException(msg);
                                        }
                                        updatedIds.add(updatedCdId);
                                    }
                                    // Pairs the original data with the returned cd_ids and the
                                    // requested row ids.
                                    result = new DFUpdateResult(originalData, updatedIds, (List) rowIds);
                                }
                            }
                            return result;
                        } finally {
                            try {
                                if (uh != null) {
                                    uh.close();
                                }
                            } catch (SQLException ex) {
                                // A close failure is only logged, so it cannot replace the result
                                // or the exception already in flight.
                                LOG.throwing(JChemBaseDao.class.getName(), "update", ex);
                            }
                        }
                    } catch (SQLException sqle) {
                        throw new DataModificationException("Molecule registration failed: " + sqle.getMessage(), sqle);
                    } finally {
                        ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
                    }
                } catch (DataModificationException ue) {
                    return new DFUpdateResult(ue);
                }
            }
        }

        @Override
        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
            if (ids == null || ids.isEmpty()) {
                return Collections.emptyList();
            }
            DFField idField = getIdField();
            DBFieldCapability dbfc = (DBFieldCapability) DIFUtilities.findCapability(idField, DBFieldCapability.class);
            TableDefinition table = new TableDefinition(dbfc.getTableInfo());
            SQLElementFactory sqlf = new SQLElementFactory(getPlatform().getDBInfo());
            SQLWhereClauseElement inList = sqlf.createWhereClauseInListElement(
                    sqlf.createTableColumn(table,
                    dbfc.getColumns().get(0).getColumnName(), dbfc.getColumns().get(0).getJdbcType()), ids);
            StringBuilder buf = new StringBuilder();
            inList.appendTo(buf, new TermEncoder(platform.getDBInfo()));
            // The WHERE prefix is added only when the IN-list rendered some text.
            if (buf.length() > 0) {
                buf.insert(0, "\n WHERE ");
            }
            String where = buf.toString();
            LOG.log(Level.INFO, "UpdateHandler.deleteRows(): {0}", where);
            ConnectionHandler ch = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(),
                    propertyTableName.toString());
            try {
                UpdateHandler.deleteRows(ch, table.getName().toString(), where);
            } catch (SQLException sqle) {
                // The WHERE string is passed along as context for the translated exception.
                throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseDao.class, "EXC_molDeletion"), where, sqle);
            } finally {
                // The connection is released whether the delete succeeds or fails.
                ConnectionHandlerSupport.releaseConnectionHandler(ch, getDataSource());
            }
            return null;
        }

        private UpdateHandlerState prepareUpdateHandlerStateForInsert(
                DFLock suppliedLock, boolean suppliedID, Map<String, Object> data) throws SQLException {
            List<String> extraCols = Lists.newArrayList();
            List<DFField> extraF = Lists.newArrayList();
            DFContainer<DFField> fields = getEntity().getFields();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String fieldId = entry.getKey();
                DFField field = (DFField) fields.findItemById(fieldId);
                if (!DFFields.isDBField(field) || isJChemField(field)) {
                    continue;
                }
                extraF.add(field);
                extraCols.addAll(Arrays.asList(DifDaoUtils.columnNamesForField(field)));
            }

            if (updateHandlerState != null) {
                // A different lock means the cached state belongs to an earlier lock whose unlock
                // was never seen, so the call fails with IllegalStateException.
                if (suppliedLock != updateHandlerState.lock) {
                    throw new IllegalStateException("Incorrect lock held - was previous lock released?");
                }
                if (suppliedID != updateHandlerState.suppliedID || !extraF.equals(updateHandlerState.extraFields)) {
                    LOG.fine("Need a different UpdateHandler");
                } else {
                    LOG.fine("Using existing UpdateHandler");
                    LOG.log(Level.FINEST, "Prepare connection handler{0}", updateHandlerState.ch.getConnection());
                    return updateHandlerState;
                }
            }

            LOG.fine("Creating new UpdateHandler");
            // close an existing update handler instance
            ConnectionHandler conh;
            // A rebuilt handler keeps the connection of the existing state.
            if (updateHandlerState != null) {
                closeUpdateHandler(updateHandlerState.uh);
                updateHandlerState.uh = null;
                conh = updateHandlerState.ch;
            } else {
                conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), propertyTableName.toString());
            }
            // If building the handler or the state fails, the finally block releases any state and
            // the connection.
            boolean ok = false;
            try {
                String extras = DBUtils.join(extraCols, ",");

                LOG.log(Level.FINE, "Need a different UpdateHandler, extra columns: {0}", extras);
                LOG.log(Level.FINE, "Extra Fields: {0}", extraF);

                // Mode 2 when the caller supplies the id, 1 when the handler assigns it.
                UpdateHandler uh = new UpdateHandler(conh, suppliedID ? 2 : 1,
                        DifDaoUtils.schemaPlusTableForEntity(entity).toString(), extras);
                uh.setIgnoreChemicalTermsExceptions(true);
                // The state, and with it the unlock listener, is created only once; later rebuilds
                // swap the handler and field list in place, keeping the connection, lockable and
                // original lock.
                if (updateHandlerState == null) {
                    DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
                    DFLockable lockable = DIFUtilities.getLockable(edp);
                    updateHandlerState = new UpdateHandlerState(conh, uh, extraF, lockable, suppliedLock);
                } else {
                    updateHandlerState.uh = uh;
                    updateHandlerState.extraFields = extraF;
                }
                updateHandlerState.suppliedID = suppliedID;
                ok = true;
            } finally {
                if (!ok) {
                    if (updateHandlerState != null) {
                        updateHandlerState.release();
                    }
                    ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
                }
            }
            LOG.log(Level.FINEST, "UpdateHandler connection: {0}", updateHandlerState.ch.getConnection());
            return updateHandlerState;
        }

        /**
         * A null handler is ignored, and close failures are logged rather than thrown.
         */
        private void closeUpdateHandler(UpdateHandler uh) {
            if (uh != null) {
                try {
                    uh.close();
                } catch (SQLException ex) {
                    LOG.throwing(JChemBaseDao.class.getName(), "closeUpdateHandler", ex);
                }
            }
        }

        /**
         * Caches an UpdateHandler, and some additional information Used by the DAO object.
         */
        private final class UpdateHandlerState implements PropertyChangeListener {

            /**
             * Replaced in place when the handler is rebuilt.
             */
            UpdateHandler uh;
            /**
             * One connection serves every handler of this state until an unlock or a failed build
             * releases it.
             */
            private final ConnectionHandler ch;
            /**
             * Current extra fields imported by the UpdateHandler
             */
            private List<DFField> extraFields;
            /**
             * Source of the "locked" events that end this state.
             */
            private final DFLockable lockable;
            /**
             * Lock that every later insert must hold for the cache to be reused.
             */
            private final DFLock lock;
            /**
             * Whether the last insert used ID which was externally supplied.
             */
            boolean suppliedID;

            /**
             * Creates the state and registers it as a listener on the lockable.
             *
             * @param ch ConnectionHandler for the update handler
             * @param uh UpdateHandler
             * @param extraFields list of extra (non-structure) fields enabled in the update
             * handler
             * @param ctrl lockable whose unlock releases the state
             * @param suppliedLock lock held while the state is in use
             */
            public UpdateHandlerState(ConnectionHandler ch, UpdateHandler uh, List<DFField> extraFields, DFLockable ctrl, DFLock suppliedLock) {
                this.ch = ch;
                this.uh = uh;
                this.extraFields = extraFields;
                this.lockable = ctrl;
                this.lock = suppliedLock;
                // From here on the state listens for the unlock.
                ctrl.addPropertyChangeListener(this);
            }

            /**
             * Detaches from the lockable, clears the outer cache and closes the handler; the
             * connection is not released here, so the caller must release it.
             */
            public void release() {
                lockable.removePropertyChangeListener(this);
                updateHandlerState = null;
                if (uh != null) {
                    closeUpdateHandler(uh);
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Acts only when "locked" turns false; it closes the handler, clears the cache and
                // releases the connection, so the next insert builds a fresh state.
                if ("locked".equals(evt.getPropertyName()) && !((Boolean) evt.getNewValue())) {
                    // it was an unlock
                    lockable.removePropertyChangeListener(this);
                    closeUpdateHandler(uh);
                    updateHandlerState = null;
                    ConnectionHandlerSupport.releaseConnectionHandler(ch, getDataSource());
                }
            }
        }
    }
}
