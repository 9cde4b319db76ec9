/*
 * JAXB root bean of a web service field, supplying the id, name and extra attributes that
 * AbstractFieldInfo asks for.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a field of a web service entity ({@code <wsfield>}).
 */
@XmlRootElement(name = "wsfield")
@XmlAccessorType(XmlAccessType.FIELD)
public class WSFieldInfo extends AbstractFieldInfo<WSFieldInfo> {

    /**
     * Attributes left out of the XML stay null.
     */
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    /**
     * Starts empty and is returned itself by getXAttributes, so changes made through the getter
     * change this bean.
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

    @Override
    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }
}
