/*
 * Read-only JAXB target for a stored script: the mime type comes from an attribute and the script
 * body from a content element. Having no setters, both fields are filled only by JAXB and stay
 * null when the XML lacks them.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a script item: {@code <script mimeType="text/ijc-groovy"><content>...</content></script>}.
 */
@XmlRootElement(name = "script")
@XmlAccessorType(XmlAccessType.FIELD)
public class ScriptXml {

    @XmlAttribute
    private String mimeType;
    @XmlElement
    private String content;

    public String getMimeType() {
        return mimeType;
    }

    public String getContent() {
        return content;
    }
}
