/*
 * Maps the extensionfield XML element to an object through JAXB field access: id, name and
 * handlerClass are attributes and each xAttr child becomes a PropInfo, so no setters are needed.
 */
package com.im.df.impl.db.field.extension;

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
 * Configuration of an extension field ({@code <extensionfield handlerClass="...">}).
 */
@XmlRootElement(name = "extensionfield")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionFieldInfo extends AbstractFieldInfo<ExtensionFieldInfo> {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    /**
     * The list starts empty, so an instance made without unmarshalling returns an empty list, not
     * null.
     */
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();
    @XmlAttribute
    private String handlerClass;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * This is the name ExtensionField.findExtensionFieldHandler compares with each handler's class
     * name.
     */
    public String getHandlerClass() {
        return handlerClass;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }
}
