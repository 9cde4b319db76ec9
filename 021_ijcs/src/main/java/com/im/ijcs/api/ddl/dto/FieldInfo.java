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
@XmlType(propOrder = {"xAttributes", "distinctValues", "other"})
public class FieldInfo extends AbstractFieldInfo {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private int tableIndex;
    @XmlAttribute(name = "columns")
    @XmlList
    private List<String> dbColumnNames = new ArrayList<>();
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();
    @XmlElement(name = "distinct-values")
    private String distinctValues;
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

    /** The live list: changes are written by {@link #getAsXml()}. */
    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }

    public String getAsXml() {
        distinctValues = null;
        return InfoUtils.marshall(this);
    }
}
