/*
 * Base of the JAXB-mapped entity configurations, bound by field: scalars as attributes, the
 * primary key and extra attributes as child elements. Subclasses add their own root element and
 * content. updateName and updateProps clone the object, so the original stays unchanged, and the
 * extra attribute list is always copied, never shared.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * What every kind of stored entity has: id, name, description, type, primary key column and
 * extra attributes. The update methods return a changed copy.
 *
 * @param <T> the concrete entity info type
 * @param <F> the type of the entity's field infos
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractEntityInfo<T extends AbstractEntityInfo<T, F>, F extends AbstractFieldInfo<?>>
        implements Cloneable, ItemPersistentInfo {

    /**
     * The entity's primary key column and the id of the field over it.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PrimaryKeyColumnDTO {

        /**
         * Written as attributes of the pk element; each stays null when it is absent from the XML.
         */
        @XmlAttribute
        private String columnName;
        @XmlAttribute
        private String idFieldId;

        /** For JAXB. */
        protected PrimaryKeyColumnDTO() {
        }

        public PrimaryKeyColumnDTO(String columnName, String idFieldId) {
            this.columnName = columnName;
            this.idFieldId = idFieldId;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getIdFieldId() {
            return idFieldId;
        }
    }

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String description;
    @XmlAttribute(name = "type")
    private String implType;
    @XmlElement(name = "pk")
    private PrimaryKeyColumnDTO primaryKeyColumn;
    /**
     * Starts empty, so an entity read without xAttr elements yields an empty list, never null.
     */
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();

    protected AbstractEntityInfo() {
    }

    protected AbstractEntityInfo(String id, String name, String description, String implType, PrimaryKeyColumnDTO pk, List<PropInfo> xAttributes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.implType = implType;
        this.primaryKeyColumn = pk;
        // Copied, so later changes to the caller's list don't show here; a null list throws
        // NullPointerException.
        this.xAttributes = new ArrayList<>(xAttributes);
    }

    protected AbstractEntityInfo(AbstractEntityInfo other) {
        // Goes through the main constructor, so the new instance gets its own attribute list while
        // the primary key object is shared.
        this(other.id, other.name, other.description, other.implType, other.primaryKeyColumn, other.xAttributes);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImplType() {
        return implType;
    }

    public PrimaryKeyColumnDTO getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    /** The id of the field over the primary key column, or null when there is none. */
    public String getIDFieldID() {
        return primaryKeyColumn == null ? null : primaryKeyColumn.getIdFieldId();
    }

    public List<PropInfo> getXAttributes() {
        // The live list: changing it changes this instance.
        return xAttributes;
    }

    public AbstractEntityInfo updateName(String newName) {
        // Example: called with B on an EntityInfo named A, this returns an EntityInfo named B, and
        // the receiver is still named A.
        AbstractEntityInfo copy = copy();
        copy.name = newName;
        return copy;
    }

    /**
     * A copy with the given extra attributes.
     */
    public AbstractEntityInfo updateProps(List<PropInfo> props) {
        AbstractEntityInfo copy = copy();
        copy.xAttributes = new ArrayList<>(props);
        return copy;
    }

    private AbstractEntityInfo copy() {
        try {
            // Object.clone keeps the runtime subclass and every field value; the attribute list is
            // then replaced by a copy so the two instances don't share it. The catch can't fire,
            // because the class implements Cloneable.
            AbstractEntityInfo copy = (AbstractEntityInfo) super.clone();
            copy.xAttributes = new ArrayList<>(xAttributes);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
