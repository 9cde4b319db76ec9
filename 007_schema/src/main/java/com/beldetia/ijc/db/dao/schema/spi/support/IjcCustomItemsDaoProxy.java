/*
 * Wraps an IjcCustomItemsDao and forwards every call unchanged to it, passing the same arguments
 * and returning the delegate's result as is. Because it adds no behaviour of its own, a subclass
 * or a class in this package can supply the delegate through the protected constructor. A subclass
 * can then override only the methods it wants to intercept and inherit plain forwarding for the
 * rest.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

public class IjcCustomItemsDaoProxy implements IjcCustomItemsDao {

    /**
     * Set once in the constructor and never replaced. It is not null-checked here, so a null
     * delegate surfaces as a NullPointerException on the first forwarded call.
     */
    private final IjcCustomItemsDao delegate;

    protected IjcCustomItemsDaoProxy(IjcCustomItemsDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addCustomItem(IjcCustomItemsDto newItem) {
        delegate.addCustomItem(newItem);
    }

    @Override
    public void deleteCustomItem(String schemaId, String itemId) {
        delegate.deleteCustomItem(schemaId, itemId);
    }

    @Override
    public void updateCustomItem(String changedByUsername, IjcCustomItemsDto dto) {
        delegate.updateCustomItem(changedByUsername, dto);
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItems(String schemaId, String ownerName, String genericType, List<? extends GrantedAuthority> auths, SharingPrivilege sharedFor) {
        // The auth list and sharing privilege go to the delegate untouched; any filtering by them
        // happens there, not in the proxy.
        return delegate.getCustomItems(schemaId, ownerName, genericType, auths, sharedFor);
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItemsNoData(String schemaId, String ownerName, String genericType, List<? extends GrantedAuthority> auths, SharingPrivilege sharedFor) {
        return delegate.getCustomItemsNoData(schemaId, ownerName, genericType, auths, sharedFor);
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItemsForAllUsers(String schemaId, String genericType, boolean withData) {
        return delegate.getCustomItemsForAllUsers(schemaId, genericType, withData);
    }

    @Override
    public IjcCustomItemsDto getFullCustomItem(UserItemInfo incompleteItem) {
        return delegate.getFullCustomItem(incompleteItem);
    }

    @Override
    public DFSharing getSharing(String schemaId, String itemId) {
        return delegate.getSharing(schemaId, itemId);
    }

    @Override
    public void setSharing(String schemaId, String itemId, DFSharing newValue) {
        delegate.setSharing(schemaId, itemId, newValue);
    }
    
    
}
