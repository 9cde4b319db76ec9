/*
 * JAXB bean of one field element; the type attribute is read into PivotFieldType by constant name,
 * e.g. "VALUE". Absent attributes stay null.
 */
package com.beldetia.dif.pivot.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * An original field used by a pivot entity in one role:
 * {@code <field type="ROW" originalFieldId="..."/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PivotFieldDefinition {

    @XmlAttribute
    private PivotFieldType type;
    @XmlAttribute
    private String originalFieldId;

    public PivotFieldType getType() {
        return type;
    }

    public String getOriginalFieldId() {
        return originalFieldId;
    }
}
