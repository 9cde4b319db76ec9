/*
 * JAXB root bean of a pivot field. The id, name and extra attributes satisfy AbstractFieldInfo,
 * and originalFieldId names the original entity's field it is made from.
 */
package com.beldetia.dif.pivot.api.dto;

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
 * Configuration of a field of a pivot entity ({@code <pivotfield>}), made from a field of the
 * original entity.
 */
@XmlRootElement(name = "pivotfield")
@XmlAccessorType(XmlAccessType.FIELD)
public class PivotFieldInfo extends AbstractFieldInfo<PivotFieldInfo> {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    /**
     * Each xAttr element becomes one PropInfo. The list starts empty and getXAttributes returns it
     * itself, so changes made through the getter change this bean.
     */
    @XmlElement(name = "xAttr")
    private List<PropInfo> xAttributes = new ArrayList<>();
    @XmlAttribute
    private String originalFieldId;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOriginalFieldId() {
        return originalFieldId;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        return xAttributes;
    }
}
