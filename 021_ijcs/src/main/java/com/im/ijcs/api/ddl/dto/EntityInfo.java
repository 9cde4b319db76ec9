/*
 * Extends the shared entity configuration with the table list, the id generator, the table type
 * and an inline view query, all bound by field. The first table entry is the primary table: schema
 * and table name are parsed from it on each call, and setSchemaName rewrites it, while later
 * entries come back parsed as qualified names. getAsXml writes the whole object back through
 * InfoUtils.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Configuration of an entity over database tables ({@code <dbentity>}): its tables (the primary
 * one first, as schema-qualified names) and the generator of its ids.
 */
@XmlRootElement(name = "dbentity")
@XmlAccessorType(XmlAccessType.FIELD)
public class EntityInfo extends AbstractEntityInfo {

    /**
     * The type and settings of the generator of an entity's ids.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ValueGeneratorDTO {

        @XmlAttribute
        private String type;
        @XmlElement(name = "prop")
        private List<PropInfo> properties = new ArrayList<>();

        /** For JAXB. */
        protected ValueGeneratorDTO() {
        }

        /**
         * Settings are stored as name/value entries; null settings give none, and
         * stringPropertyNames also includes default properties, in no fixed order.
         */
        public ValueGeneratorDTO(Properties props, String type) {
            this.type = type;
            if (props != null) {
                for (String name : props.stringPropertyNames()) {
                    properties.add(new PropInfo(name, props.getProperty(name)));
                }
            }
        }

        public String getType() {
            return type;
        }

        public Properties getProperties() {
            // Built fresh on every call from the stored entries, so changes to the returned
            // Properties are not kept.
            Properties props = new Properties();
            for (PropInfo p : properties) {
                props.setProperty(p.getName(), p.getValue());
            }
            return props;
        }
    }

    @XmlElement(name = "table")
    private List<String> tables = new ArrayList<>();
    /**
     * Null when the XML has no valueGenerator element.
     */
    @XmlElement(name = "valueGenerator")
    private ValueGeneratorDTO valueGenerator;
    /** {@code TABLE}, {@code VIEW} or {@code INLINE_VIEW} (a {@code DBTableInfo.Type}). */
    @XmlAttribute
    private String tableType;
    /** The query of an inline view. */
    @XmlElement
    private String sql;

    /** For JAXB. */
    protected EntityInfo() {
    }

    public EntityInfo(String id, String name, String description, String implType, PrimaryKeyColumnDTO pk,
            List<String> tables, ValueGeneratorDTO valueGenerator, List<PropInfo> xAttributes) {
        super(id, name, description, implType, pk, xAttributes);
        // Takes its own copy of the caller's list; tableType and sql stay null with this
        // constructor.
        this.tables = new ArrayList<>(tables);
        this.valueGenerator = valueGenerator;
    }

    public EntityInfo(EntityInfo other) {
        super(other);
        // The table list is copied, the value generator object shared.
        this.tables = new ArrayList<>(other.tables);
        this.valueGenerator = other.valueGenerator;
        this.tableType = other.tableType;
        this.sql = other.sql;
    }

    /**
     * The entity's tables as schema-qualified names, the primary one first.
     */
    public List<String> getTables() {
        return tables;
    }

    public String getTableType() {
        return tableType;
    }

    /** The schema of the primary table, or null when it names none (or there is no table). */
    public String getSchemaName() {
        return tables.isEmpty() ? null : SchemaQualifiedName.valueOf(tables.get(0)).getSchema();
    }

    /** Sets the schema of the primary table. */
    public void setSchemaName(String schemaName) {
        // Reads the current table name first and puts the rebuilt name back in the first slot;
        // with no tables the list access throws IndexOutOfBoundsException.
        tables.set(0, SchemaQualifiedName.schemaPlusTable(schemaName, getTableName()));
    }

    /** The name of the primary table without its schema, or null when there is no table. */
    public String getTableName() {
        return tables.isEmpty() ? null : SchemaQualifiedName.valueOf(tables.get(0)).getTable();
    }

    /** The tables after the primary one. */
    public List<SchemaQualifiedName> getOtherTableNames() {
        List<SchemaQualifiedName> names = new ArrayList<>();
        // Math.min keeps an empty list working: size 0 gives subList(0, 0), which is empty. With
        // three tables, entries 1 and 2 are returned.
        for (String table : tables.subList(Math.min(1, tables.size()), tables.size())) {
            names.add(SchemaQualifiedName.valueOf(table));
        }
        return names;
    }

    public String getSql() {
        return sql;
    }

    public ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }
}
