/*
 * JAXB-mapped configuration of one relationship, read from and written to XML with the scalar
 * settings as attributes and text elements, and the join table and extra attributes as child
 * elements. The public constructor builds a full instance and copies the attribute list, and in
 * the nested join table both column lists, into fresh lists, so later changes to the caller's
 * lists do not reach it. The getters return the stored lists themselves. The no-argument
 * constructors and field access let JAXB fill the fields directly when unmarshalling.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a relationship between two entities ({@code <relationship>}): the type and
 * both ends (entity and field ids) as attributes; the name, the names of the two directions, a
 * join table of M:N relationships and extra attributes as elements.
 */
@XmlRootElement(name = "relationship")
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationshipInfo implements ItemPersistentInfo {

    /** Cardinality from the source to the destination. */
    public enum RelationshipType {
        /**
         * Constants are written by name, so renaming one stops XML that is already stored from
         * being read.
         */
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String implType;
    /**
     * Written under the XML name type; JAXB stores the enum by its constant name, e.g.
     * type="MANY_TO_MANY".
     */
    @XmlAttribute(name = "type")
    private RelationshipType relationshipType;
    @XmlAttribute
    private String srcEntityId;
    @XmlAttribute
    private String srcFieldId;
    @XmlAttribute
    private String dstEntityId;
    @XmlAttribute
    private String dstFieldId;
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    @XmlElement
    private String srcName;
    @XmlElement
    private String dstName;
    /**
     * Null when the XML has no joinTable element; JAXB leaves out a null element when writing.
     */
    @XmlElement
    private JoinTableDTO joinTable;
    /**
     * Each entry becomes one repeated xAttr element with no wrapper element; the field starts as
     * an empty list.
     */
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();

    /** For JAXB. */
    protected RelationshipInfo() {
    }

    public RelationshipInfo(String implType, String name, String id, RelationshipType relationshipType,
            String srcEntityId, String srcFieldId, String dstEntityId, String dstFieldId,
            String description, String srcName, String dstName, JoinTableDTO joinTable, List<PropInfo> xAttributes) {
        this.implType = implType;
        this.name = name;
        this.id = id;
        this.relationshipType = relationshipType;
        this.srcEntityId = srcEntityId;
        this.srcFieldId = srcFieldId;
        this.dstEntityId = dstEntityId;
        this.dstFieldId = dstFieldId;
        this.description = description;
        this.srcName = srcName;
        this.dstName = dstName;
        this.joinTable = joinTable;
        // Copied so the instance keeps its own list; a null argument throws NullPointerException
        // here.
        this.xAttributes = new ArrayList<>(xAttributes);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getImplType() {
        return implType;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public String getSrcEntityId() {
        return srcEntityId;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public String getDstEntityId() {
        return dstEntityId;
    }

    public String getDstFieldId() {
        return dstFieldId;
    }

    public String getDescription() {
        return description;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getDstName() {
        return dstName;
    }

    /** The join table of an M:N relationship, or null. */
    public JoinTableDTO getJoinTable() {
        return joinTable;
    }

    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }

    /**
     * The table joining the two ends of an M:N relationship:
     * {@code <joinTable schemaName="..." name="..."><srcColumn>..</srcColumn><dstColumn>..</dstColumn></joinTable>}.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class JoinTableDTO {

        @XmlAttribute
        private String schemaName;
        @XmlAttribute
        private String name;
        /**
         * One repeated element per column, kept in document order.
         */
        @XmlElement(name = "srcColumn")
        private List<String> srcColumns = new ArrayList<>();
        @XmlElement(name = "dstColumn")
        private List<String> dstColumns = new ArrayList<>();

        /** For JAXB. */
        protected JoinTableDTO() {
        }

        public JoinTableDTO(String schemaName, String name, List<String> srcColumns, List<String> dstColumns) {
            this.schemaName = schemaName;
            this.name = name;
            // Both lists are copied; a null list throws NullPointerException.
            this.srcColumns = new ArrayList<>(srcColumns);
            this.dstColumns = new ArrayList<>(dstColumns);
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getName() {
            return name;
        }

        public List<String> getSrcColumns() {
            return srcColumns;
        }

        public List<String> getDstColumns() {
            return dstColumns;
        }
    }
}
