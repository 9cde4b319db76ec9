package com.beldetia.ijc.db.dao.schema.api;

import java.util.List;

/**
 * Service API for retrieving API Keys information from the database.
 */
public interface ApiKeysDao {
    List<ApiKeyDto> getApiKeys(String schemaId);

    void addApiKey(ApiKeyDto apiKey);

    void updateApiKey(ApiKeyDto apiKey);

    /**
     * Removes by key id alone; no schema id is passed here.
     */
    void deleteApiKey(String id);
}
