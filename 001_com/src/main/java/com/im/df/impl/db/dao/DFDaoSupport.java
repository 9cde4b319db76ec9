/*
 * Provides the JDBC data access for a single entity on top of Spring's JdbcDaoSupport, with the
 * entity's database platform supplying the data source and SQL dialect. Reads (row count, distinct
 * values, rows by id) run directly or through helper builders. Inserts, updates and deletes all go
 * through a DMLImpl that the subclass creates on first use. AbstractStandardDMLImpl is an inner
 * class that shares the outer DAO's JDBC template and entity; its update goes to doSQLUpdate and
 * its delete issues one DELETE per id, while insert is left to each subclass.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.DataModificationException;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Cancellable;
import org.openide.util.NbBundle;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class DFDaoSupport extends JdbcDaoSupport implements DFDao {

    private static final Logger LOG = Logger.getLogger(DFDaoSupport.class.getName());
    protected final DFEntity entity;
    protected final DatabasePlatform platform;
    /**
     * Created lazily by getDmlImpl and then reused for every insert, update and delete on this
     * DAO.
     */
    private DMLImpl dmlImpl;
    private final String identifierQuoteString;

    /**
     * The platform must be non-null, and its data source is installed here so that getJdbcTemplate
     * is ready before any query method runs.
     */
    public DFDaoSupport(DFEntity ety, DatabasePlatform platform) {
        this.entity = ety;
        this.platform = platform;
        setDataSource(platform.getDataSource());
        // Cached once because the quote string comes from the platform's database info, which does
        // not change for this DAO.
        this.identifierQuoteString = platform.getDBInfo().getDBIdentifierQuoteString();
    }

    /**
     * Called at most once per DAO (from getDmlImpl), and only when the first insert, update or
     * delete arrives.
     */
    protected abstract DMLImpl createDmlImpl();

    /**
     * Because creation is deferred to first use instead of the constructor, the subclass's
     * createDmlImpl runs after the subclass constructor has finished. There is no locking, so two
     * threads arriving first at the same time could each create an instance.
     */
    private DMLImpl getDmlImpl() {
        if (dmlImpl == null) {
            dmlImpl = createDmlImpl();
        }
        return dmlImpl;
    }

    protected final DFEntity getEntity() {
        return entity;
    }

    protected final DatabasePlatform getPlatform() {
        return platform;
    }

    protected final DFField getIdField() {
        return getEntity().getIdField();
    }

    protected final String[] getColumnNames(DFField fld) {
        return DifDaoUtils.columnNamesForField(fld);
    }

    protected final String getIdFieldColumnName() {
        // Takes the first column name only, so it throws ArrayIndexOutOfBoundsException if the id
        // field maps to no columns.
        return getColumnNames(getIdField())[0];

    }

    /**
     * Counts the rows of the entity's primary table; the query is cancelled
     * when the environment's feedback fires a "cancel" property change.
     */
    @Override
    public int getRowCount(final DFEnvironmentRO env) {
        // Index 0 selects the entity's primary table, so rows of any secondary tables are not
        // counted.
        final DBTableInfo table = DifDaoUtils.tableForEntity(getEntity(), 0);
        final SQLElementFactory sqlf = new SQLElementFactory(getPlatform().getDBInfo());
        final SQLSelectStatement stmt = sqlf.createSelectStatement();
        stmt.addSelectElement(sqlf.createSelectFunction(new TableDefinition(table), "count(*)", null));

        final String countSql = stmt.generateSql();

        final CancellablePsCreator psc = new CancellablePsCreator() {

            // Volatile because cancel() is called by the feedback listener, possibly on another
            // thread, while the query thread assigns the statement.
            private volatile PreparedStatement pstmt;

            @Override
            public PreparedStatement createPreparedStatement(Connection c) throws SQLException {
                pstmt = c.prepareStatement(countSql);
                return pstmt;
            }

            @Override
            public boolean cancel() {
                // If the statement has not been prepared yet, nothing is cancelled, yet true is
                // still returned.
                try {
                    final PreparedStatement ps = pstmt;
                    if (ps != null) {
                        ps.cancel();
                    }
                    return true;
                } catch (SQLException sqle) {
                    LOG.log(Level.WARNING, null, sqle);
                    return false;
                }
            }
        };

        final PropertyChangeListener pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("cancel")) {
                    psc.cancel();
                }
            }

        };

        // The listener is registered before the query starts so a cancel during execution reaches
        // the statement, and the finally block removes it so the feedback object does not keep
        // this DAO's listener after the call.
        env.getFeedback().addPropertyChangeListener(pcl);
        try {

            final Integer count = getJdbcTemplate().query(psc, new ResultSetExtractor<Integer>() {

                @Override
                public Integer extractData(final ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getInt(1);
                    } else {
                        // A count query always returns one row, so an empty result set is reported
                        // as a size mismatch against the expected 1.
                        throw new IncorrectResultSizeDataAccessException(1);
                    }
                }
            });

            // Maps a null extractor result to 0 rows.
            return count == null ? 0 : count;
        } finally {
            env.getFeedback().removePropertyChangeListener(pcl);
        }
    }

    @Override
    public List retrieveDistinctValues(String fieldId) {
        return DFDaoCommon.retrieveDistintValues(fieldId, getEntity(), getPlatform(), getDataSource());
    }

    @Override
    public final Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids) {
        final ResultsBuilderForIDs builder = ResultsBuilderForIDs.create(ids, entity, platform);
        return builder.execute();
    }

    @Override
    public final Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids, List<DFField> fields) {
        final ResultsBuilderForIDs builder = ResultsBuilderForIDs.create(ids, entity.getIdField(), fields, platform);
        return builder.execute();
    }

    @Override
    public final List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        return getDmlImpl().deleteIds(ids, env);
    }

    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // Any failure, including Errors, is caught and returned as an error DFUpdateInfo instead
        // of being thrown. deleteIds and update do not wrap their calls this way.
        try {
            return getDmlImpl().insert(values, insertOptions, env);
        } catch (Throwable ex) {
            return DFUpdateInfo.createError(ex);
        }
    }

    @Override
    public final Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors, boolean readOriginalData, final DFEnvironmentRW env) {
        // Results are keyed by descriptor in a HashMap, so input order is lost and equal
        // descriptors leave only the last result. Each descriptor runs as a separate update call.
        Map<DFUpdateDescription, DFUpdateResult> results = new HashMap<DFUpdateDescription, DFUpdateResult>();
        for (DFUpdateDescription ud : updateDescriptors) {
            DFUpdateResult result = update(ud, readOriginalData, env);
            results.put(ud, result);
        }
        return results;
    }

    @Override
    public final DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, final DFEnvironmentRW env) {
        return getDmlImpl().update(updateDescriptor, readOriginalData, env);
    }

    protected final DFUpdateResult doSQLUpdate(DFUpdateDescription updateDescriptor, boolean readOriginalData, final DFEnvironmentRW env) {
        try {
            final DFEntity ety = updateDescriptor.getEntity();
            final Map<String, Object> values = updateDescriptor.getValuesToUpdate();
            // Saving original rows needs a single-column id. The assert only checks this when
            // assertions are enabled.
            if (readOriginalData) {
                DBFieldCapability col = (DBFieldCapability) DIFUtilities.findCapability(ety.getIdField(), DBFieldCapability.class);
                assert (col.getColumns().size() == 1) : "Multicolumn IDs not supported";
            }

            SQLWhereClauseElement whereClause;
            // A null id list gives the update the NONE where clause. Otherwise it gets an IN list
            // of the ids on the id field's column.
            if (updateDescriptor.getRowIds() == null) {
                whereClause = SQLWhereClauseTermElement.NONE;
            } else {
                final DFField idField = updateDescriptor.getEntity().getIdField();
                final SQLElementFactory sqlf = new SQLElementFactory(getPlatform().getDBInfo());

                whereClause = sqlf.createWhereClauseInListElement((TableColumn) DBTableUtils.tableColumnForField(idField).get(), updateDescriptor.getRowIds());
            }
            RowUpdateHelper h = new RowUpdateHelper(whereClause, values, this);
            h.setSaveData(readOriginalData);
            int rows = h.execute();

            // The result is chosen in this order: saved original rows if requested, an empty id
            // list if nothing changed, the ids themselves if every id matched a row, else the bare
            // row count. For example, ids [7, 8, 9] with 2 updated rows give DFUpdateResult(2),
            // and with 3 updated rows give the list [7, 8, 9].
            if (readOriginalData) {
                return new DFUpdateResult(h.getSavedData());
            }
            if (rows == 0) {
                return new DFUpdateResult(Collections.emptyList());
            }
            if (updateDescriptor.getRowIds() != null && updateDescriptor.getRowIds().size() == rows) {
                return new DFUpdateResult(updateDescriptor.getRowIds());
            } else {
                return new DFUpdateResult(rows);
            }
        } catch (final RuntimeException rex) {
            String msg = NbBundle.getMessage(DFDaoSupport.class, "MSG_UnexpectedErrorUpdatingData", rex.getMessage());
            LOG.log(Level.INFO, msg, rex);
            return new DFUpdateResult(new DataModificationException(msg, rex));
        } catch (final Throwable tw) {
            String msg = NbBundle.getMessage(DFDaoSupport.class, "MSG_FailedToUpdateData", tw.getMessage());
            LOG.log(Level.INFO, msg, tw);
            return new DFUpdateResult(new DataModificationException(msg, tw));
        }
    }

    /**
     * Splits the whole field value into its per-column parts and builds a bind variable from part
     * colIndex, using that column's Java class and SQL type. For a two-column field, colIndex 1
     * binds the second part with the second column's metadata. The value is split again on every
     * call.
     */
    protected final Object extractAndPrepareVariable(DBFieldCapability cap, Object value, int colIndex) {
        final Object[] vals = cap.getValueHandler().dissasembleValue(value);

        return getPlatform().getDBInfo().createBindVariable(cap.getColumnClasses()[colIndex].getName(), cap.getColumns().get(colIndex).getColumnType(), vals[colIndex]);
    }

    String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    /**
     * Joins the two interfaces so one anonymous class can both create the count statement and
     * cancel it.
     */
    private interface CancellablePsCreator extends PreparedStatementCreator, Cancellable {
    }

    /**
     * Strategy for the write operations of one DAO. DFDaoSupport obtains it from createDmlImpl and
     * routes insert, update and deleteIds to it.
     */
    public interface DMLImpl {

        public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env);

        public DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, DFEnvironmentRW env);

        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);
    }

    /**
     * Non-static, so it works through the enclosing DAO's id field, platform and JDBC template.
     * Subclasses still have to supply insert.
     */
    public abstract class AbstractStandardDMLImpl implements DMLImpl {

        @Override
        public DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, DFEnvironmentRW env) {
            return doSQLUpdate(updateDescriptor, readOriginalData, env);
        }

        @Override
        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
            final DFField idField = getIdField();
            final DBFieldCapability cap = (DBFieldCapability) DIFUtilities.findCapability(idField, DBFieldCapability.class);
            final DBValueHandler handler = cap.getValueHandler();
            // One column handler per disassembled id column, used only to get each column's bind
            // placeholder syntax.
            final ColumnHandler[] chs = new ColumnHandler[handler.getDisassembledValuesClasses().length];
            for (int i = 0; i < chs.length; i++) {
                chs[i] = new ColumnHandlerManager(handler.getDisassembledValuesClasses()[i], getPlatform().getDBInfo())
                        .createColumnHandler(handler.getColumnNames()[i], handler.getColumnJdbcTypes()[i], handler.getColumnTypes()[i]);
            }

            final int[] indexes = new int[chs.length];
            final String[] whereTerms = new String[chs.length];
            // Builds one "column = placeholder" term per id column, joined with AND, and 1-based
            // parameter positions. For id columns A and B this gives "A = ? AND B = ?" with
            // indexes {1, 2}.
            for (int i = 0; i < chs.length; i++) {
                whereTerms[i] = handler.getColumnNames()[i] + " = " + chs[i].createPlaceHolder();
                indexes[i] = i + 1;
            }

            final String schemaPlusTable = DifDaoUtils.tableForField(idField).schemaPlusTable();
            String sql = getPlatform().sqlDeleteRow(schemaPlusTable, DBUtils.join(whereTerms, " AND "));

            List<Comparable<?>> succesfulDeletes = new ArrayList<Comparable<?>>();
            // Each id is deleted with its own statement, reusing the same SQL text.
            for (final Comparable<?> id : ids) {
                int rows = getJdbcTemplate().update(new PreparedStatementCreator() {

                    @Override
                    public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                        final PreparedStatement ps = connection.prepareStatement(sql);
                        handler.bindVariable(ps, id, indexes);
                        return ps;
                    }
                });

                // Only ids that removed exactly one row are reported. Ids matching no row, or more
                // than one row, are left out.
                if (rows == 1) {
                    succesfulDeletes.add(id);
                }
            }
            return succesfulDeletes;
        }
    }
}
