/*
 * JAXB bean read by field access. Two attributes and repeated field elements describe how the
 * pivot entity is built from its original entity.
 */
package com.beldetia.dif.pivot.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * What a pivot entity pivots: the original entity, the id of the relationship from the original
 * entity to the pivot entity, and the original fields in their roles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PivotEntityDefinition {

    @XmlAttribute
    private String originalEntityId;
    @XmlAttribute
    private String relationshipId;
    /**
     * Starts empty, so a definition without field elements gives empty results rather than null.
     */
    @XmlElement(name = "field")
    private List<PivotFieldDefinition> fieldDefinitions = new ArrayList<>();

    public String getOriginalEntityId() {
        return originalEntityId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    /** The field definitions of the role, in stored order. */
    public List<PivotFieldDefinition> getFieldDefinitions(PivotFieldType type) {
        // Builds a new list on each call, so changing it leaves the stored definitions alone. A
        // null type returns the definitions without a type attribute.
        List<PivotFieldDefinition> ret = new ArrayList<>();
        for (PivotFieldDefinition def : fieldDefinitions) {
            if (def.getType() == type) {
                ret.add(def);
            }
        }
        return ret;
    }
}
