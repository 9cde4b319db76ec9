/*
 * Turns a JDBC result set into a map from each row's id value to a map of field id to converted
 * value, serving as a Spring ResultSetExtractor. The static factories either take prepared select
 * elements or build them from the field list with SelectElementBuilder. Extraction visits the
 * fields in the select-element map's key order and reads each value through the field's DB value
 * handler and convertor.
 */
package com.im.df.impl.db.dao;

import com.google.common.collect.Maps;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.ResultSetExtractor;

public class SQLResultsetExtractor
        implements ResultSetExtractor<Map<Comparable<?>, Map<String, Object>>> {

    private static final Logger LOG = Logger.getLogger(SQLResultsetExtractor.class.getName());
    private final List<? extends DFField> fields;
    private final DFField idField;
    /**
     * Its key set decides which fields are read for each row and in what order; fields is used
     * only to size each row's map.
     */
    private final Map<DFField, SQLSelectElement[]> selectElements;
    /**
     * When true, the id is still used as the row key but is removed from the row's own map.
     */
    private final boolean dontGetId;

    public static SQLResultsetExtractor create(List<? extends DFField> fields,
            DFField idField,
            Map<DFField, SQLSelectElement[]> selectElements,
            boolean dontGetId) {
        return new SQLResultsetExtractor(fields, idField, selectElements, dontGetId);
    }

    /**
     * Builds select elements for the fields in list order; fields without a DB capability get
     * none.
     */
    public static SQLResultsetExtractor create(List<? extends DFField> fields,
            DFField idField,
            boolean dontGetId) {
        final Map<DFField, SQLSelectElement[]> selectElements = SelectElementBuilder.create(
                (List) fields).getSelectElements();
        return new SQLResultsetExtractor(fields, idField,
                selectElements, dontGetId);
    }

    public SQLResultsetExtractor(List<? extends DFField> fields, DFField idField,
            Map<DFField, SQLSelectElement[]> selectElements, boolean dontGetId) {
        this.fields = fields;
        this.idField = idField;
        this.selectElements = selectElements;
        this.dontGetId = dontGetId;
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> extractData(ResultSet resultSet) throws SQLException {
        final Map<Comparable<?>, Map<String, Object>> results = new HashMap<>();
        while (resultSet.next()) {
            extractDataForRow(resultSet, results);
        }
        return results;
    }

    /**
     * If idField is not among the select-element keys, the row is stored under a null id.
     */
    void extractDataForRow(ResultSet resultSet,
            Map<Comparable<?>, Map<String, Object>> results)
            throws SQLException {
        final Map<String, Object> data = Maps.newHashMapWithExpectedSize(fields.size());
        int j = 0;
        for (DFField fld : selectElements.keySet()) {
            final DFDataConvertor convertor = fld.getConvertor();
            final DBValueHandler vh = DIFUtilities.findCapability(fld,
                    DBFieldCapability.class).getValueHandler();
            try {
                final Object value = DifDaoUtils.extractValue(vh, convertor, resultSet);
                data.put(fld.getId(), value);
                j++;
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, "SQLException: {0}", ex);
                int count = resultSet.getMetaData().getColumnCount();
                final List<String> names = new ArrayList<>();
                for (int x = 1; x <= count; x++) {
                    names.add(resultSet.getMetaData().getColumnName(x));
                }
                LOG.log(Level.INFO, "Dumping ResultSet columns:{0}", names);
                throw ex;
            }
        }
        final Comparable<?> id = (Comparable<?>) data.get(idField.getId());
        if (dontGetId) {
            data.remove(idField.getId());
        }
        results.put(id, data);
    }

}
