/*
 * JAXB root bean for a pivot entity; it adds the nested definition to the entity settings
 * inherited from AbstractEntityInfo.
 */
package com.beldetia.dif.pivot.api.dto;

import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Configuration of a pivot entity ({@code <pivotentity>}), with its {@code <definition>}.
 */
@XmlRootElement(name = "pivotentity")
@XmlAccessorType(XmlAccessType.FIELD)
public class PivotEntityInfo extends AbstractEntityInfo<PivotEntityInfo, PivotFieldInfo> {

    /**
     * Null when the XML has no definition element.
     */
    @XmlElement(name = "definition")
    private PivotEntityDefinition entityDefinition;

    public PivotEntityDefinition getEntityDefinition() {
        return entityDefinition;
    }
}
