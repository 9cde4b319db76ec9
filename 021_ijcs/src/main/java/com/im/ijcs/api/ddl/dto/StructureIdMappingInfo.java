/*
 * Immutable pair of an id and a structure hash, both set once in the constructor; nothing here
 * computes or checks the hash.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * Maps a structure, by the hash of its encoded form, to an id.
 */
public class StructureIdMappingInfo {

    private final String id;
    private final String structureHash;

    public StructureIdMappingInfo(String id, String structureHash) {
        this.id = id;
        this.structureHash = structureHash;
    }

    public String getId() {
        return id;
    }

    public String getStructureHash() {
        return structureHash;
    }
}
