package com.beldetia.dif.query.spi;

import com.im.commons.db.dml.TableColumn;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * A SELECT of the ids of one table's rows, built from WHERE fragments and ORDER BY items. The
 * table's alias is {@code t}.
 */
public class SQLSelectStatement implements SymbolProvider {

    private final String table;
    private final String idColumn;
    private final List<String> where = new ArrayList<>();
    private final List<FragmentSource.Sort> orderBy = new ArrayList<>();
    private final List<SqlParameterValue> parameters = new ArrayList<>();

    /**
     * @param table the schema-qualified table
     * @param idColumn the column selected
     */
    public SQLSelectStatement(String table, String idColumn) {
        this.table = table;
        this.idColumn = idColumn;
    }

    public void addWhere(String fragment) {
        where.add(fragment);
    }

    public void addOrderBy(FragmentSource.Sort sort) {
        orderBy.add(sort);
    }

    @Override
    public String getFieldRef(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        return "t." + cap.getColumns().get(0).getColumnName();
    }

    /**
     * Character data given as {@code char[]} is bound as text.
     */
    @Override
    public String addParameter(Object value, int sqlType) {
        if (value instanceof char[]) {
            parameters.add(new SqlParameterValue(Types.VARCHAR, new String((char[]) value)));
        } else {
            parameters.add(new SqlParameterValue(sqlType, value));
        }
        return "?";
    }

    public List<SqlParameterValue> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public String getSQL() {
        StringBuilder sql = new StringBuilder("SELECT t.").append(idColumn).append(" FROM ").append(table).append(" t");
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", where));
        }
        List<String> items = new ArrayList<>();
        for (FragmentSource.Sort s : orderBy) {
            boolean plain = false;
            for (TableColumn col : s.getSortByColumns()) {
                items.add(s.createSelectFragment(this, col));
                plain = true;
            }
            if (!plain) {
                items.add(s.createFragment(this));
            }
        }
        if (!items.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", items));
        }
        return sql.toString();
    }
}
