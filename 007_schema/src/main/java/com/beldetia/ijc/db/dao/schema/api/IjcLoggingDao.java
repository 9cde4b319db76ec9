/*
 * Declares the storage for change logging: checking, creating and deleting the logging tables,
 * writing a batch of ChangeLog entries or a single attribute change, and recording a method
 * invocation with its caller and remote address.
 */
package com.beldetia.ijc.db.dao.schema.api;

import com.im.commons.db.ChangeLog;

import java.sql.Timestamp;
import java.util.List;

/**
 * Interface to the logging of IJCS Changes.
 */
public interface IjcLoggingDao {
    boolean tablesExist();

    void deleteTables();

    void createTables();

    long logChanges(List<ChangeLog> changeLogs);

    void logChange(String schemaName, String changedEntity, long changedEntityId, String attributeName, String oldValue,
            String newValue, long changedBy, String changedOn);

    void logInvocation(
            String method, long calledBy, Timestamp calledOn, String callType, String argumentTypes, String remoteAddress);
}
