/*
 * Wraps an IjcMetadataDao and forwards each schema, item, security and authority operation to it
 * with identical arguments, returning the delegate's results untouched. Unlike the sibling
 * proxies, the constructor rejects a null delegate, so a misconfigured proxy fails when it is
 * built instead of on its first call. A subclass can override selected methods to add behaviour
 * around the delegate while inheriting plain forwarding for the others.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public class IjcMetadataDaoProxy implements IjcMetadataDao {

    private final IjcMetadataDao delegate;

    protected IjcMetadataDaoProxy(IjcMetadataDao delegate) {
        // Guava's checkNotNull throws NullPointerException with the message "delegate" when the
        // argument is null and otherwise returns it, which lets the check and the assignment share
        // one statement.
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    public void dropAuthorityTables(String[] tables) {
        // The table-name array is handed over as the same reference; the proxy neither copies nor
        // validates it.
        delegate.dropAuthorityTables(tables);
    }

    @Override
    public boolean upgradeIJCViewsTable() {
        return delegate.upgradeIJCViewsTable();
    }

    @Override
    public void createAuthorityTables(String[] tables) {
        delegate.createAuthorityTables(tables);
    }

    @Override
    public IjcSchemaVersion getDBSchemaVersion() {
        // Reading and writing the version both go through the delegate, so the proxy keeps no
        // cached version.
        return delegate.getDBSchemaVersion();
    }

    @Override
    public void setSchemaVersionInDB(IjcSchemaVersion version) {
        delegate.setSchemaVersionInDB(version);
    }

    @Override
    public void createDatabaseArtifacts() {
        delegate.createDatabaseArtifacts();
    }

    @Override
    public void dropDatabaseArtifacts() {
        delegate.dropDatabaseArtifacts();
    }

    @Override
    public Map<String, IjcSchemaDto> getAllSchemas() {
        return delegate.getAllSchemas();
    }

    @Override
    public Map<String, List<IjcSchemaDto>> getAllIJCSchemaItems(String schemaId) {
        return delegate.getAllIJCSchemaItems(schemaId);
    }

    @Override
    public void updateIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType, String implType, String xml) {
        delegate.updateIJCSchemaItem(schemaId, parentId, itemId, genericType, implType, xml);
    }

    @Override
    public void addIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType, String implType, String xml) {
        delegate.addIJCSchemaItem(schemaId, parentId, itemId, genericType, implType, xml);
    }

    @Override
    public int deleteIJCSchemaItem(String schemaId, String parentId, String itemId) {
        // The int result is whatever the delegate reports, with no adjustment.
        return delegate.deleteIJCSchemaItem(schemaId, parentId, itemId);
    }

    @Override
    public String[] getItemInfo(String schemaId, String itemId, String type) {
        // The returned array is the delegate's own object; the proxy makes no copy.
        return delegate.getItemInfo(schemaId, itemId, type);
    }

    @Override
    public String[] getSecurityInfo(String schemaId, String itemId, String type) {
        return delegate.getSecurityInfo(schemaId, itemId, type);
    }

    @Override
    public boolean deleteItemInfo(String schemaId, String itemId, String type) {
        return delegate.deleteItemInfo(schemaId, itemId, type);
    }

    @Override
    public boolean deleteSecurityInfo(String schemaId, String itemId, String type) {
        return delegate.deleteSecurityInfo(schemaId, itemId, type);
    }

    @Override
    public void updateItemInfo(String schemaId, String itemId, String type, String xml, String[] extras) {
        // The extras array is forwarded as the same reference alongside the XML.
        delegate.updateItemInfo(schemaId, itemId, type, xml, extras);
    }

    @Override
    public void updateSecurityInfo(String schemaId, String itemId, String type, String xml, String[] extras) {
        delegate.updateSecurityInfo(schemaId, itemId, type, xml, extras);
    }

    @Override
    public boolean isSecurityEnabled(String schemaID) {
        return delegate.isSecurityEnabled(schemaID);
    }

    @Override
    public HashMap<String, List<String>> upgradeSecurityTemplates() {
        // Returns the concrete HashMap the delegate produces, matching the interface's declared
        // type.
        return delegate.upgradeSecurityTemplates();
    }

    @Override
    public void updateIJCItemsOrder(String schemaId, String parentId, List<Pair<String, Integer>> newIndexes) {
        // The ordering pairs reach the delegate unchanged; the proxy does not check for duplicate
        // ids or index gaps.
        delegate.updateIJCItemsOrder(schemaId, parentId, newIndexes);
    }

    @Override
    public void replaceDistinctValuesWithPickList63(DFEnvironmentRO env) {
        delegate.replaceDistinctValuesWithPickList63(env);
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        return delegate.getAuthorities();
    }

    @Override
    public Map<String, Map<String, Set<String>>> getRestrictionsForSchemaItems(String schemaId) {
        // The nested map comes back as the delegate built it, without copying.
        return delegate.getRestrictionsForSchemaItems(schemaId);
    }
}
