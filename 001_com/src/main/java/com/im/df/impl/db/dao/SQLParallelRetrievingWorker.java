/*
 * Fetches field values for a slice of an id list with one SELECT that matches the id column
 * against an IN list. The inherited worker supplies the ids, the start/end range and the per-field
 * select elements. forkWorker makes a worker of the same kind for a sub-range. fetchResults turns
 * that range's rows into a map from id to a map of field id to value, via SQLResultsetExtractor.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class SQLParallelRetrievingWorker extends AbstractRetrievingWorker {

    SQLParallelRetrievingWorker(List<? extends Comparable<?>> idList,
            int idFieldJdbcType,
            List<? extends DFField> fields, DFField idField,
            Map<DFField, SQLSelectElement[]> selectElements,
            DatabasePlatform platform,
            boolean dontGetId, int start, int end) {
        super(idList, idFieldJdbcType, fields, idField, selectElements, platform,
                dontGetId, start, end);
    }

    @Override
    protected AbstractRetrievingWorker forkWorker(int start, int end) {
        return contextAware(new SQLParallelRetrievingWorker(ids, idFieldJdbcType,
                fields, idField,
                selectElements, platform, dontGetId, start, end));
    }

    @Override
    protected Map<Comparable<?>, Map<String, Object>> fetchResults() {
        // subList takes start inclusive and end exclusive, so start 100 and end 200 query ids 100
        // to 199.
        final List<? extends Comparable<?>> subIdsList = ids.subList(start, end);

        final SQLSelectStatement stmt = createSelectStatement(subIdsList);
        final String sql = stmt.generateSql();
        final SQLResultsetExtractor resultsetExtractor = SQLResultsetExtractor.create(fields,
                idField,
                selectElements, dontGetId);
        final JdbcTemplate jt = platform.getJdbcTemplate();
        // The fetch size is set on the platform's JdbcTemplate itself, so it stays in effect for
        // later queries made through that template.
        jt.setFetchSize(platform.getDBInfo().getDBType().getPreferedFetchSize());
        return jt.query(sql, resultsetExtractor);
    }

    private SQLSelectStatement createSelectStatement(Collection<? extends Comparable<?>> ids) {
        // The id column is matched with an IN list, while every field's select elements are
        // flattened, in map order, into one select list.
        final TableColumn idColumn = DBTableUtils.tableColumnForField(idField).get();
        final List<SQLSelectElement> selectElementList = new ArrayList<>();
        for (SQLSelectElement[] el : selectElements.values()) {
            selectElementList.addAll(Arrays.asList(el));
        }
        return new SQLElementFactory(platform.getDBInfo()).
                sqlSelectInList(selectElementList, idColumn, ids);
    }

}
