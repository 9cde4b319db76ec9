/*
 * Maps the data tree XML by direct field binding: id and root entity id as attributes, name as a
 * child element, and the vertices as a recursive list, so the object tree mirrors the nesting of
 * the XML.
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
 * Configuration of a data tree ({@code <datatree>}): the root entity, and below it a tree of
 * {@code <vertex relationshipId="...">} elements, each reaching its entity through a relationship.
 */
@XmlRootElement(name = "datatree")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataTreeInfo implements ItemPersistentInfo {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String entityId;
    @XmlElement
    private String name;
    /**
     * Starts empty, so a tree with no vertex elements reads as an empty list, not null; the getter
     * returns this live list.
     */
    @XmlElement(name = "vertex")
    private List<ChildVertexDTO> childVertices = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The id of the root entity. */
    public String getEntityId() {
        return entityId;
    }

    public List<ChildVertexDTO> getChildVertices() {
        return childVertices;
    }

    /** A vertex below the root, with its own child vertices. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ChildVertexDTO {

        @XmlAttribute
        private String relationshipId;
        /**
         * Self-nested: for the root, vertex A, and vertex B inside A, the root's list is [A] and
         * A's list is [B].
         */
        @XmlElement(name = "vertex")
        private List<ChildVertexDTO> childVertices = new ArrayList<>();

        public String getRelationshipId() {
            return relationshipId;
        }

        public List<ChildVertexDTO> getChildVertices() {
            return childVertices;
        }
    }
}
