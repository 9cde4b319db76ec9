/*
 * Writes rows of a JChem cartridge entity through functions and procedures of jchem_table_pkg,
 * while other field values go through the ordinary row update. Insert takes the structure out of
 * the value map and calls the cartridge insert function to get the new cd_id. It then writes the
 * remaining fields against that id. Update runs a plain SQL update when no row ids are given;
 * otherwise it writes the structure by procedure, then the other fields, for each row. Delete
 * builds a WHERE clause from literal ids and hands it to the delete procedure, and every cartridge
 * call names the entity's table and the property table.
 */
package com.beldetia.ijc.db.dao.data.jchem;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoCommon;
import com.im.df.impl.db.dao.DFDaoSupport;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.df.impl.db.dao.RowUpdateHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.CallableStatementCallback;

public final class JChemCartJChemBaseDao extends AbstractJChemDao {
    private static final Logger LOG = Logger.getLogger(JChemCartJChemBaseDao.class.getName());
    
    public JChemCartJChemBaseDao(DFEntity ety, DatabasePlatform platform) {
        // The entity's cartridge capability is passed up as the JChem capability;
        // getJchemEntCapability later supplies the structure field and the duplicate filtering and
        // absolute stereo settings.
        super(ety, platform, (JChemEntityCapability) DIFUtilities.findCapability(ety, JChemCartridgeJChemBaseCapability.class));
    }

    @Override
    protected DFDaoSupport.DMLImpl createDmlImpl() {
        // Supplies the insert, update and delete implementation used by this DAO.
        return new CartridgeJChemBaseImpl();
    }
    
    private final class CartridgeJChemBaseImpl implements DFDaoSupport.DMLImpl {
        @Override
        public DFUpdateInfo insert(Map<String, Object> data, Map<String, Object> insertOptions, DFEnvironmentRW env) {
            // An empty value map inserts nothing and returns null instead of an update info.
            if (data.isEmpty()) {
                return null;
            }
            boolean dupFiltering = getJchemEntCapability().isDuplicateFiltering();
            boolean chiralFlag = getJchemEntCapability().isAbsoluteStereo();

            // Copied so that removing the structure entry leaves the caller's map unchanged.
            final Map<String, Object> map = new HashMap<String, Object>(data);
            final String mol = findMolAndRemoveFromMap(map);

            // The data update needs the new row's cd_id, so it runs only after the insert returns
            // a positive one. Without a single new cd_id the row's id is not known.
            Integer cdid = doInsert(mol, dupFiltering, chiralFlag, env);
            // Null means the insert function returned no ids or several; the result then carries
            // no id.
            if (cdid == null) {
                return DFUpdateInfo.create(getEntity().getSchema().getHandle(), null, false);
            }
            // A cdid of -1 means the structure was rejected as a duplicate; no field data is
            // written, and the update info is still built from -1.
            if (cdid > 0 && map.size() > 0) {
                doUpdateData(cdid, map, env);
            }
            DFUpdateInfo ui = createDFUpdateInfo(cdid);
            return ui;
        }
        
        /**
         * Turns the structure field's value into a string: a Structure gives its encoded mol, a
         * Molecule is exported as mrv, and a String is taken as is. The entry is removed whenever
         * it is present, even if its type matched none of these or the export failed, and null is
         * then returned.
         */
        private String findMolAndRemoveFromMap(Map<String, Object> data) {
            final DFField stuctFld = getJchemEntCapability().getStructureField();
            final Object o = data.get(stuctFld.getId());
            String mol = null;
            if (o != null) {
                if (o instanceof Structure) {
                    mol = ((Structure) o).getEncodedMol();
                } else if (o instanceof Molecule) {
                    try {
                        mol = MolExporter.exportToFormat((Molecule) o, "mrv");
                    } catch (IOException ex) {
                        // A failed export is only logged; mol stays null, so the insert goes on
                        // without a structure.
                        LOG.log(Level.INFO, null, ex);
                    }
                } else if (o instanceof String) {
                    mol = (String) o;
                }
                // the structure is written separately, not by the plain data update
                data.remove(stuctFld.getId());
            }
            return mol;
        }

        /**
         * Calls the cartridge insert function with the structure as the only bound input; the
         * table, property table, duplicate filtering and chiral flag are written into the SQL
         * text. Returns the single new cd_id, -1 when the database reports a duplicate, or null
         * when the returned array holds other than one id.
         */
        private Integer doInsert(final String mol, boolean dupFiltering, boolean chiralFlag, DFEnvironmentRW env) {
            final DFField stuctFld = getJchemEntCapability().getStructureField();
            final DBFieldCapability cap = (DBFieldCapability)DIFUtilities.findCapability(stuctFld, DBFieldCapability.class);
            final DBFieldCapability.DBColumn col = (DBFieldCapability.DBColumn) cap.getColumns().get(0);
            final Class colClass = cap.getColumnClasses()[0];
            final int jdbcType = col.getJdbcType();
            // Example: for a BLOB structure column with duplicate filtering on and absolute
            // stereo, the call is jc_insertb(?, 'schema.table', 'property table', 'true', 'true',
            // 'flags:c'); with absolute stereo off, the last argument is null.
            final String sql = String.format("{call ? := jchem_table_pkg.%s(?, '%s', '%s', '%s', 'true', %s)}", 
                    Types.BLOB == jdbcType ? "jc_insertb" : "jc_insert", 
                    DifDaoUtils.schemaPlusTableForEntity(getEntity()),
                    getPropertyTableName(),
                    dupFiltering,
                    chiralFlag ? "'flags:c'" : "null"
            );
            final Integer cdId = (Integer)getJdbcTemplate().execute(sql, new CallableStatementCallback() {

                @Override
                public Object doInCallableStatement(CallableStatement cbs) throws SQLException {
                    // The handler is built from the structure column's class, JDBC type and column
                    // type, so the mol bytes are bound the way that column expects.
                    final ColumnHandlerManager defaultRowMapperFactory = new ColumnHandlerManager(colClass, getPlatform().getDBInfo());
                    final ColumnHandler ch = defaultRowMapperFactory.createColumnHandler(col.getColumnName(), jdbcType, col.getColumnType());
                    try {
                        // Parameter 1 is the function result, an array of the SQL type CD_ID_ARRAY
                        // holding the new ids.
                        cbs.registerOutParameter(1, Types.ARRAY, "CD_ID_ARRAY");
                        // The mol is bound as bytes from String.getBytes, which uses the platform
                        // default charset.
                        ch.bindValue(cbs, 2, mol == null? null :  mol.getBytes());
                        cbs.execute();
                    } catch (SQLException exc) {
                        String msg = exc.getMessage();
                        // A duplicate is recognised only by this text in the error message and is
                        // turned into -1; any other error is rethrown.
                        if (msg != null && msg.contains("Structure is a duplicate of structure with")) {
                            return -1;
                        }
                        throw exc;
                    }

                    Array array = (Array) cbs.getObject(1);
                    BigDecimal[] cdIdArray = (BigDecimal[]) array.getArray();
                    if (cdIdArray.length == 1) {
                        BigDecimal id = cdIdArray[0];
                        // intValueExact throws ArithmeticException if the id has a fractional part
                        // or does not fit in an int.
                        return new Integer(id.intValueExact());
                    }
                    return null;
                }

            });
            return cdId;

        }

        @Override
        public DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, DFEnvironmentRW env) {
            assert updateDescriptor.getEntity() == getEntity() :
                    "Updating wrong entity. Should be " 
                    + getEntity().getId() + "[" + getEntity().getName() + "] found " 
                    + updateDescriptor.getEntity().getId() + "[" + updateDescriptor.getEntity().getName() + "]";

            // Original values are read before anything changes, so they can be returned in the
            // result.
            final Map<Object, Map<String, Object>> originalData = readOriginalData ? retrieveOriginalData(updateDescriptor, env) : null;

            Map<String, Object> data = updateDescriptor.getValuesToUpdate();
            if (data.isEmpty()) {
                return null;
            }
            final List<? extends Comparable<?>> rowIds = updateDescriptor.getRowIds();

            // Without row ids the descriptor selects rows by a query, so only fields other than
            // the structure can be changed, through the plain SQL update.
            if (null == rowIds) {
                final DFField stuctFld = getJchemEntCapability().getStructureField();
                if (data.containsKey(stuctFld.getId())) {
                    // updating structures using a query is not yet supported
                    throw new IllegalStateException("Updating structures using a query is not yet supported");
                }
                return doSQLUpdate(updateDescriptor, readOriginalData, env);
            } else {
                Map<String, Object> map = new HashMap<String, Object>(data);
                final String mol = findMolAndRemoveFromMap(map);

                if (mol != null && rowIds.size() > 1) {
                    // notify that all these rows get the same structure
                    LOG.info("Multiple rows being updated with same structure.");
                }
                List changedRowIDs = new ArrayList();
                // Each row gets the structure first and then the other fields. A row counts as
                // changed when its structure was written or when the data update kept its id.
                for (Comparable<?> cdid : rowIds) {
                    boolean updated = false;
                    if (mol != null) {
                        doUpdateMol(cdid, mol, env);
                        updated = true;
                    }
                    if ((mol == null || updated) && map.size() > 0 && doUpdateData(cdid, map, env)) {
                        updated = true;
                    }
                    if (updated) {
                        changedRowIDs.add(cdid);
                    }
                }
                // The result carries the original values, the ids that changed and all requested
                // ids.
                return new DFUpdateResult(originalData, changedRowIDs, (List) rowIds);
            }
        }

        /**
         * Writes one row's structure through the cartridge update procedure, binding the mol as
         * parameter 1 and the cd_id, through the id field's column handler, as parameter 2. As on
         * insert, the BLOB variant is chosen by the structure column's JDBC type, and the update
         * count is discarded.
         */
        private void doUpdateMol(final Comparable<?> cdid, final String mol, DFEnvironmentRW env) {
            final DBFieldCapability stuctFld = (DBFieldCapability)DIFUtilities.findCapability(getJchemEntCapability().getStructureField(), DBFieldCapability.class);
            final DBFieldCapability cdidFld = (DBFieldCapability)DIFUtilities.findCapability(getEntity().getIdField(), DBFieldCapability.class);
            int jdbcType = ((DBFieldCapability.DBColumn) stuctFld.getColumns().get(0)).getJdbcType();
            final String sql = String.format("call jchem_table_pkg.%s(?, '%s', ?, '%s')", 
                    Types.BLOB == jdbcType ? "jc_updateb" : "jc_update", 
                    DifDaoUtils.schemaPlusTableForEntity(getEntity()),
                    getPropertyTableName()
            );
            getJdbcTemplate().execute(sql, new CallableStatementCallback() {
                    @Override
                    public Object doInCallableStatement(CallableStatement cbs) throws SQLException {
                        ColumnHandler molColumnHandler = DFDaoCommon.getColumnHandler((DBFieldCapability.DBColumn) stuctFld.getColumns().get(0), 
                                stuctFld.getColumnClasses()[0], getPlatform());                        
                        ColumnHandler cdidColumnHandler = DFDaoCommon.getColumnHandler((DBFieldCapability.DBColumn) cdidFld.getColumns().get(0), 
                                cdidFld.getColumnClasses()[0], getPlatform());                        
                        
                        molColumnHandler.bindValue(cbs, 1, mol == null? null: mol.getBytes());
                        cdidColumnHandler.bindValue(cbs, 2, cdid);

                        return cbs.executeUpdate();
                    }
                });
           
        }

        /**
         * Updates one row's plain fields through RowUpdateHelper. It reports the new id when the
         * id field was among the values, the old id when it was not, and null unless exactly one
         * row was updated. Example: row 5 with the id field set to 7 gives 7.
         */
        private DFUpdateInfo update(Comparable<?> id, Map<String, Object> data, DFEnvironmentRW env) {
            LOG.log(Level.FINE, "Updating ID {0}", id);
            assert id != null : "A non-null ID must be specified";
            RowUpdateHelper helper = new RowUpdateHelper(id, data, JChemCartJChemBaseDao.this);
            final int rows = helper.execute();
            Comparable<?> newId = null;
            if (rows == 1) {
                Set fieldIds = data.keySet();
                if (fieldIds.contains(getIdField().getId())) {
                    newId = (Comparable)data.get(getIdField().getId());
                    LOG.log(Level.INFO, "ID for {0} updated from {1} to {2}", new Object[]{getEntity().getName(), id, newId});
                } else {
                    newId = id;
                }
            }
            return DFUpdateInfo.create(getEntity().getSchema().getHandle(), newId, false);
        }

        /**
         * Example: updating row 5 without touching the id field returns an info with id 5, so this
         * gives true.
         */
        private boolean doUpdateData(Comparable<?> cdid, Map<String, Object> data, DFEnvironmentRW env) {
            DFUpdateInfo ui = update(cdid, data, env);
            // False when the update changed the row's ID, for example when the ID field itself was
            // in the data, or when no row was updated.
            return (cdid.equals(ui.getId()));
        }

        @Override
        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
            final DFField idField = getIdField();
            final DBTableInfo table = DifDaoUtils.tableForField(idField);
            final String idColName = DifDaoUtils.columnNamesForField(idField)[0];
            final String rowFilter = null;
            final String whereClause;
            if (ids.size() == 1) {
                // Example: ids [3] give WHERE col = 3, and ids [3, x] give WHERE col IN ( 3,'x' ),
                // where col is the id column.
                whereClause = "WHERE " + idColName + " = " + toSqlLiteral(ids.get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                for (Comparable<?> id : ids) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(toSqlLiteral(id));
                }
                whereClause = "WHERE " + idColName + " IN ( " + sb + " )";
            }
            final String sql = String.format("call jchem_table_pkg.jc_delete('%s', ?, '%s')",
                    table.schemaPlusTable(),
                    getPropertyTableName()
            );
            int rows = getJdbcTemplate().update(sql,
                    new Object[]{rowFilter == null ? whereClause : whereClause + " AND " + rowFilter});

            if (ids.size() == rows) {
                return ids;
            } else {
                return null;
            }
        }

        /**
         * Numbers are written through BigDecimal, so 42 stays 42. Other values are quoted with
         * embedded single quotes doubled, so it's becomes 'it''s'.
         */
        private String toSqlLiteral(Object id) {
            if (id instanceof Number) {
                return new BigDecimal(id.toString()).toString();
            }
            return "'" + String.valueOf(id).replace("'", "''") + "'";
        }

    }
}
