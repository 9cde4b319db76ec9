/*
 * Writes structure rows with plain SQL only. The toolkit's own writer also fills the computed
 * chemical columns of a structure table, such as formula and fingerprints, which this stub leaves
 * untouched.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chemistry toolkit's structure table writer. It inserts, updates and deletes
 * rows of the structure table it is given with plain JDBC: the row id in {@code cd_id}, the
 * structure text in {@code cd_structure} and the additional columns named on construction. No
 * chemistry is computed; a duplicate is a row holding the same structure text.
 * <p>
 * Modes: 0 updates the row whose id is set, 1 inserts and lets the database assign the id, 2
 * inserts with the id that is set.
 */
public class UpdateHandler {

    private static final int UPDATE = 0;
    private static final int INSERT_WITH_ID = 2;

    private final Connection connection;
    private final int mode;
    private final String tableName;
    private final List<String> additionalColumns = new ArrayList<>();
    private final List<Object> additionalValues = new ArrayList<>();
    private final List<Integer> additionalTypes = new ArrayList<>();
    private boolean duplicateFiltering;
    private boolean emptyStructuresAllowed;
    private boolean chiralFlag;
    private boolean ignoreChemicalTermsExceptions;
    private int id;
    private String structure;

    public UpdateHandler(ConnectionHandler ch, int mode, String tableName, String additionalColumns) {
        this.connection = ch.getConnection();
        this.mode = mode;
        this.tableName = tableName;
        if (additionalColumns != null) {
            for (String col : additionalColumns.split(",")) {
                if (!col.trim().isEmpty()) {
                    this.additionalColumns.add(col.trim());
                    this.additionalValues.add(null);
                    this.additionalTypes.add(null);
                }
            }
        }
    }

    /** 1 rejects a structure already in the table, 2 lets duplicates in. */
    public void setDuplicateFiltering(int duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering == 1;
    }

    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    /**
     * The flag is stored but never read, so it has no effect here; the toolkit's writer applies
     * the chiral flag to the structures it stores.
     */
    public void setSetChiralFlag(boolean chiralFlag) {
        this.chiralFlag = chiralFlag;
    }

    /**
     * Also never read: this stub computes no chemical terms, so it has no such exceptions to
     * ignore, unlike the toolkit's writer.
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignore) {
        this.ignoreChemicalTermsExceptions = ignore;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    /** Sets the value of additional column {@code index}, counted from 1. */
    public void setValueForAdditionalColumn(int index, Object value) {
        additionalValues.set(index - 1, value);
        additionalTypes.set(index - 1, null);
    }

    public void setValueForAdditionalColumn(int index, Object value, int sqlType) {
        additionalValues.set(index - 1, value);
        additionalTypes.set(index - 1, sqlType);
    }

    /**
     * Writes the row and returns its id, or the negated id of the row already holding the same
     * structure when duplicates are filtered.
     */
    public int execute(boolean returnId) throws SQLException {
        if ((structure == null || structure.isEmpty()) && !emptyStructuresAllowed) {
            throw new SQLException("Empty structure is not allowed");
        }
        if (duplicateFiltering && structure != null && !structure.isEmpty()) {
            try (Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery("SELECT cd_id, cd_structure FROM " + tableName)) {
                while (rs.next()) {
                    if (structure.equals(rs.getString(2)) && !(mode == UPDATE && rs.getInt(1) == id)) {
                        return -rs.getInt(1);
                    }
                }
            }
        }
        StringBuilder sql = new StringBuilder();
        if (mode == UPDATE) {
            sql.append("UPDATE ").append(tableName).append(" SET cd_structure = ?");
            for (String col : additionalColumns) {
                sql.append(", ").append(col).append(" = ?");
            }
            sql.append(" WHERE cd_id = ?");
        } else {
            sql.append("INSERT INTO ").append(tableName).append(" (cd_structure");
            StringBuilder params = new StringBuilder("?");
            for (String col : additionalColumns) {
                sql.append(", ").append(col);
                params.append(", ?");
            }
            if (mode == INSERT_WITH_ID) {
                sql.append(", cd_id");
                params.append(", ?");
            }
            sql.append(") VALUES (").append(params).append(")");
        }
        try (PreparedStatement ps = mode == UPDATE ? connection.prepareStatement(sql.toString())
                : connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            ps.setString(i++, structure);
            for (int j = 0; j < additionalColumns.size(); j++, i++) {
                if (additionalTypes.get(j) == null) {
                    ps.setObject(i, additionalValues.get(j));
                } else if (additionalValues.get(j) == null) {
                    ps.setNull(i, additionalTypes.get(j));
                } else {
                    ps.setObject(i, additionalValues.get(j), additionalTypes.get(j));
                }
            }
            if (mode == UPDATE || mode == INSERT_WITH_ID) {
                ps.setInt(i, id);
            }
            int rows = ps.executeUpdate();
            if (rows != 1) {
                throw new SQLException("Structure row " + (mode == UPDATE ? id + " not found" : "not inserted"));
            }
            if (mode == UPDATE || mode == INSERT_WITH_ID) {
                return id;
            }
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getMetaData().getColumnCount() == 1 ? keys.getInt(1) : keys.getInt("cd_id");
            }
        }
    }

    /** The connection belongs to the connection handler and stays open. */
    public void close() throws SQLException {
    }

    /** Deletes the rows that {@code where} (a WHERE clause, or empty for all) selects. */
    public static void deleteRows(ConnectionHandler ch, String tableName, String where) throws SQLException {
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("DELETE FROM " + tableName + " " + where);
        }
    }
}
