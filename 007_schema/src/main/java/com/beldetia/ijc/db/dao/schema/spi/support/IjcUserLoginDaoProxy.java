/*
 * Forwards login tracking per user and schema to a wrapped IjcUserLoginDao, returning its lists,
 * Optional and flags untouched so that subclasses can intercept single calls.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcUserDto;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.google.common.base.Optional;

import java.util.List;

public class IjcUserLoginDaoProxy implements IjcUserLoginDao {

    /**
     * Never reassigned and not null-checked at construction.
     */
    private final IjcUserLoginDao delegate;

    protected IjcUserLoginDaoProxy(IjcUserLoginDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<? extends IjcUserDto> getAllLogins(String schemaId) {
        return delegate.getAllLogins(schemaId);
    }

    @Override
    public List<? extends IjcUserDto> getCurrentLoginsAllSchemas() {
        return delegate.getCurrentLoginsAllSchemas();
    }

    @Override
    public Optional<IjcUserDto> getLogin(String username, String schemaId) {
        // The result is Guava's Optional, not java.util.Optional, as the import shows; an absent
        // value comes straight from the delegate.
        return delegate.getLogin(username, schemaId);
    }

    @Override
    public void login(String username, String schemaId) {
        delegate.login(username, schemaId);
    }

    @Override
    public void logout(String username, String schemaId) {
        // Login and logout each make exactly one delegate call, so any pairing between them is
        // left to the delegate.
        delegate.logout(username, schemaId);
    }

    @Override
    public void addUser(String username, String schemaId) {
        delegate.addUser(username, schemaId);
    }

    @Override
    public boolean deleteUser(String username, String schemaId) {
        return delegate.deleteUser(username, schemaId);
    }
}
