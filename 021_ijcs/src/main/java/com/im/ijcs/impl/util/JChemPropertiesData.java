/*
 * Reads a whole property table once into an insertion-ordered map and keeps that snapshot, so
 * later changes to the table are not seen.
 */
package com.im.ijcs.impl.util;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The contents of a JChem property table (the {@code prop_name} / {@code prop_value} pairs that
 * describe the structure tables of a database schema).
 */
public final class JChemPropertiesData {

    private final Map<String, String> properties;

    private JChemPropertiesData(Map<String, String> properties) {
        this.properties = properties;
    }

    /** Reads all properties of the table. */
    public static JChemPropertiesData get(DataSource dataSource, SchemaQualifiedName table) {
        Map<String, String> props = new LinkedHashMap<>();
        new JdbcTemplate(dataSource).query("SELECT prop_name, prop_value FROM " + table,
                rs -> {
                    // A repeated prop_name keeps its first position but the last value read.
                    props.put(rs.getString(1), rs.getString(2));
                });
        return new JChemPropertiesData(props);
    }

    /** Property names and values, in the order read. */
    public Map<String, String> getProperties() {
        return properties;
    }
}
