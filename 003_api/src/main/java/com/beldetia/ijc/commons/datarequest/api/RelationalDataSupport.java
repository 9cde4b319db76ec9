package com.beldetia.ijc.commons.datarequest.api;

import com.beldetia.ijc.commons.datarequest.api.RelationalData.Row;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Helper for RelationalData.
 *
 */
public final class RelationalDataSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private RelationalDataSupport() {
    }

    
    /**
     * Utility method to convert from the old style of returning data to RelationalData.
     * 
     * @param oldStyleData map of row id to the row's field values
     * @return the same data as RelationalData
     */
    public static RelationalData fromMap(Map<Comparable<?>, Map<String, Object>> oldStyleData) {

        // Union of field ids over all rows, in first-seen order, so a field present in only some
        // rows still becomes a column.
        Set<String> fields = Sets.newLinkedHashSet();
        // Rows are built first because the data builder needs the complete field set before any
        // row is put.
        Set<Row> rows = Sets.newLinkedHashSet();

        for(Map.Entry<Comparable<?>, Map<String, Object>> idToRow : oldStyleData.entrySet()) {

            ImmutableRelationalData.ImmutableRow.Builder row = ImmutableRelationalData.ImmutableRow.builder(idToRow.getKey());
            for(Map.Entry<String, Object> fieldToValue : idToRow.getValue().entrySet()) {
                row.put(fieldToValue.getKey(), fieldToValue.getValue());
                fields.add(fieldToValue.getKey());
            }

            rows.add(row.build());
        }

        // Row ids come from the input key set, so they follow the input map's iteration order.
        ImmutableRelationalData.Builder data = ImmutableRelationalData.builder(oldStyleData.keySet(), fields);
        for(Row row : rows) {
            data.putRow(row);
        }

        return data.build();
    }
    
    
    
    /**
     * Utility method to convert a Row's data to a map.
     * @param rowToConvert the row to convert, may be null
     * @return A map of the fields in the row, or null if the row is null.
     */
    public static Map<String, Object> rowToMap(Row rowToConvert) {
        
        // A null row yields null, not an empty map.
        if (rowToConvert == null) { 
            return null;
        } else {
        
            // this may seem sub-optimal, but this way we avoid holding on to the original row.
            ImmutableMap.Builder<String, Object> newRow = ImmutableMap.builder();
            
            for(String fieldId : rowToConvert.fieldIds()) {
                newRow.put(fieldId, rowToConvert.value(fieldId));
            }
    
            return ImmutableMap.copyOf(newRow.build());
        }
    }
}
