/*
 * Holds one field configuration bound to XML by field: identity, table index and column lists as
 * attributes, and an optional calculation template, extra attributes and the old distinct values
 * as elements. getDbcolumns pairs each column name with its stored JDBC type, and getAsXml clears
 * the old element before writing.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Configuration of a field ({@code <dbfield>}). Content not mapped here is kept and written back
 * unchanged, except the obsolete {@code <distinct-values>} element, which is read but never
 * written (the pick-list extra attribute replaced it).
 */
@XmlRootElement(name = "dbfield")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"calculatedTemplate", "xAttributes", "distinctValues", "other"})
public class FieldInfo extends AbstractFieldInfo<FieldInfo> {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    // Index into the owning entity's table list, in which the primary table comes first.
    @XmlAttribute
    private int tableIndex;
    // XmlList stores the names in one space-separated attribute: columns="A B" reads as [A, B].
    @XmlAttribute(name = "columns")
    @XmlList
    private List<String> dbColumnNames = new ArrayList<>();
    /** The {@link java.sql.Types} code of each column, where stored. */
    @XmlAttribute(name = "jdbcTypes")
    @XmlList
    private List<Integer> jdbcTypes = new ArrayList<>();
    // Collects attributes that have no mapped member, so they are written back as they were read.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();
    @XmlElement(name = "calculated")
    private CalculatedTemplateInfo calculatedTemplate;
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();
    @XmlElement(name = "distinct-values")
    private String distinctValues;
    // Collects unmapped child elements as DOM elements, in document order.
    @XmlAnyElement
    private List<Element> other = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** For JAXB. */
    protected FieldInfo() {
    }

    public FieldInfo(String id, String name, String description, String implType, Required required, int tableIndex,
            List<String> dbColumnNames, List<PropInfo> xAttributes) {
        super(description, implType, required);
        this.id = id;
        this.name = name;
        this.tableIndex = tableIndex;
        // Lists are copied; jdbcTypes stays empty and calculatedTemplate null with this
        // constructor, so these columns report type 0.
        this.dbColumnNames = new ArrayList<>(dbColumnNames);
        this.xAttributes = new ArrayList<>(xAttributes);
    }

    /** The index of the field's table in its entity's table set. */
    public int getTableIndex() {
        return tableIndex;
    }

    public List<String> getDBColumnNames() {
        return dbColumnNames;
    }

    /** The database columns of the field with their JDBC types, in order. */
    public List<ColumnInfo> getDbcolumns() {
        List<ColumnInfo> columns = new ArrayList<>();
        for (int i = 0; i < dbColumnNames.size(); i++) {
            // Missing types fall back to 0: columns [A, B] with jdbcTypes [12] give A with 12 and
            // B with 0.
            columns.add(new ColumnInfo(dbColumnNames.get(i), i < jdbcTypes.size() ? jdbcTypes.get(i) : 0));
        }
        return columns;
    }

    /** The template of a calculated or dynamic URL field, or null for a plain field. */
    public CalculatedTemplateInfo getCalculatedTemplate() {
        return calculatedTemplate;
    }

    /** The live list: changes are written by {@link #getAsXml()}. */
    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }

    public String getAsXml() {
        // Cleared on the instance itself, so after a call the value read from the old element is
        // gone from this object too.
        distinctValues = null;
        return InfoUtils.marshall(this);
    }

    /**
     * A database column of a field and its {@link java.sql.Types} code (0 when not stored).
     */
    public static class ColumnInfo {

        private final String name;
        private final int jdbcType;

        /**
         * Package-private, so callers outside the package get instances only from getDbcolumns.
         */
        ColumnInfo(String name, int jdbcType) {
            this.name = name;
            this.jdbcType = jdbcType;
        }

        public String getName() {
            return name;
        }

        public int getJdbcType() {
            return jdbcType;
        }
    }

    /**
     * How a calculated or dynamic URL field gets its value: a script, or a format pattern, over
     * the fields listed; argument i of the script describes field i, naming the relationship
     * through which the field is reached (none for a field of the same entity).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"script", "fields", "calcFieldArgInfos"})
    public static class CalculatedTemplateInfo {

        // Set only by unmarshalling, since the class has no setters; null when the XML has no
        // formatPattern attribute.
        @XmlAttribute
        private String formatPattern;
        @XmlElement
        private String script;
        @XmlElement(name = "field")
        private List<String> fields = new ArrayList<>();
        @XmlElement(name = "arg")
        private List<CalcFieldArgInfo> calcFieldArgInfos = new ArrayList<>();

        /** For JAXB. */
        protected CalculatedTemplateInfo() {
        }

        public String getFormatPattern() {
            return formatPattern;
        }

        public String getScript() {
            return script;
        }

        public List<String> getFields() {
            return fields;
        }

        public List<CalcFieldArgInfo> getCalcFieldArgInfos() {
            return calcFieldArgInfos;
        }
    }

    /** One argument of a calculated field's script. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CalcFieldArgInfo {

        @XmlAttribute
        private String relationshipId;

        /** For JAXB. */
        protected CalcFieldArgInfo() {
        }

        public String getRelationshipId() {
            return relationshipId;
        }
    }
}
