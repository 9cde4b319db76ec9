/*
 * JAXB root bean of a web service entity; beside the inherited entity settings it holds the config
 * element's text unparsed.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Configuration of a web service entity ({@code <wsentity>}); its {@code <config>} holds the JSON
 * read as {@code WSEntityConfigInfo}.
 */
@XmlRootElement(name = "wsentity")
@XmlAccessorType(XmlAccessType.FIELD)
public class WSEntityInfo extends AbstractEntityInfo<WSEntityInfo, WSFieldInfo> {

    /**
     * Null when the XML has no config element.
     */
    @XmlElement
    private String config;

    public String getConfig() {
        return config;
    }
}
