/*
 * JAXB-mapped schema description with an id attribute, a name element and repeated xAttr elements
 * for extra attributes. It has no setters or field-setting constructor, so its fields are set only
 * by JAXB. The nested enum names the two loading modes.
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
 * Description of a schema ({@code <schema id="..."><name>...</name>...</schema>}), with its extra
 * attributes such as the schema init script.
 */
@XmlRootElement(name = "schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaInfo implements ItemPersistentInfo {

    /**
     * How eagerly the schema's metadata and data are loaded.
     */
    public enum PerformanceMode {
        EAGER, LAZY
    }

    @XmlAttribute
    private String id;
    @XmlElement
    private String name;
    /**
     * Starts as an empty list, so a schema read from XML without xAttr elements has an empty list.
     */
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }
}
