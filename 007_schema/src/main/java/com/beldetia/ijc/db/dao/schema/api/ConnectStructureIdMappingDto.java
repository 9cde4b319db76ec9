/*
 * Carries one structure id mapping as three immutable strings: an id, the structure and its hash.
 * The constructor sets them without null checks and the getters return them.
 */
package com.beldetia.ijc.db.dao.schema.api;

/**
 * POJO representing structure id mappings.
 */
public class ConnectStructureIdMappingDto {
    private final String id;
    private final String structure;
    private final String structureHash;

    public ConnectStructureIdMappingDto(String id, String structure, String structureHash) {
        this.id = id;
        this.structure = structure;
        this.structureHash = structureHash;
    }

    public String getId() {
        return id;
    }

    public String getStructure() {
        return structure;
    }

    public String getStructureHash() {
        return structureHash;
    }
}
