/*
 * Passes table management and change or invocation logging straight through to a wrapped
 * IjcLoggingDao; a subclass may override individual calls while the rest keep forwarding.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.im.commons.db.ChangeLog;

import java.sql.Timestamp;
import java.util.List;

public class IjcLoggingDaoProxy implements IjcLoggingDao {

    /**
     * Assigned once and never null-checked, so a null delegate only fails on first use.
     */
    private final IjcLoggingDao delegate;

    protected IjcLoggingDaoProxy(IjcLoggingDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean tablesExist() {
        return delegate.tablesExist();
    }

    @Override
    public void deleteTables() {
        delegate.deleteTables();
    }

    @Override
    public void createTables() {
        delegate.createTables();
    }

    @Override
    public long logChanges(List<ChangeLog> changes) {
        // The long result is the delegate's own return value, unchanged.
        return delegate.logChanges(changes);
    }

    @Override
    public void logChange(String invocationID, String changeID, long duration, String description, String details, String type, long affectedRows, String metaDateType) {
        // All eight arguments are forwarded in the same order they were received.
        delegate.logChange(invocationID, changeID, duration, description, details, type, affectedRows, metaDateType);
    }

    @Override
    public void logInvocation(String invocationId, long duration, Timestamp startTime, String description, String username, String schemaID) {
        delegate.logInvocation(invocationId, duration, startTime, description, username, schemaID);
    }
    
}
