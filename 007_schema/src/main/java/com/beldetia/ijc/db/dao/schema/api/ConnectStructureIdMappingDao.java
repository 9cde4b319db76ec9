package com.beldetia.ijc.db.dao.schema.api;

import java.util.List;

/**
 * Interface to access Connect structure id mapping items in the schema.
 */
public interface ConnectStructureIdMappingDao {
    /**
     * Gets the list of matching structures.
     *
     * @param structureHash
     *     structure hash
     *
     * @return list of matching structures
     */
    List<ConnectStructureIdMappingDto> getMatchingStructures(String structureHash);

    /**
     * Returns the structure with the given id.
     *
     * @param id
     *     structure id
     * @return structure
     */
    ConnectStructureIdMappingDto getStructureById(String id);

    /**
     * Adds a connect structure id mapping item to the schema.
     *
     * @param structure
     *     a structure item
     */
    void addStructure(ConnectStructureIdMappingDto structure);
}
