/*
 * Forwards each user-account operation, from lookup and creation to password and authority
 * updates, to a wrapped IjcUserDetailsDao without changing arguments or results. Each overload
 * forwards to the delegate's matching overload, so the shorter addUser and updatePassword forms do
 * not route through the longer ones here. A subclass that overrides one form must override the
 * other too if both should change.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class IjcUserDetailsDaoProxy implements IjcUserDetailsDao {

    /**
     * Set once; there is no null check, so a null delegate fails only when a method is called.
     */
    private final IjcUserDetailsDao delegate;

    protected IjcUserDetailsDaoProxy(IjcUserDetailsDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // A UsernameNotFoundException from the delegate is not caught and reaches the caller
        // unchanged.
        return delegate.loadUserByUsername(username);
    }

    @Override
    public boolean tablesExist() {
        return delegate.tablesExist();
    }

    @Override
    public void createTables() {
        delegate.createTables();
    }

    @Override
    public void addUser(String username, String password, boolean enabled, GrantedAuthority[] authorities) {
        // The password string and authorities array are passed on exactly as given; the proxy
        // transforms neither.
        delegate.addUser(username, password, enabled, authorities);
    }

    @Override
    public void addUser(String username, String password, boolean enabled, int passwordDays, boolean mustChangePassword, GrantedAuthority[] authorities) {
        delegate.addUser(username, password, enabled, passwordDays, mustChangePassword, authorities);
    }

    @Override
    public void deleteUser(String username) {
        delegate.deleteUser(username);
    }

    @Override
    public boolean updatePassword(String username, String password) {
        // The boolean success flag is the delegate's, returned without interpretation.
        return delegate.updatePassword(username, password);
    }

    @Override
    public boolean updatePassword(String username, String password, int passwordDays, boolean mustChangePassword) {
        return delegate.updatePassword(username, password, passwordDays, mustChangePassword);
    }

    @Override
    public void updateEnabled(String username, boolean enabled) {
        delegate.updateEnabled(username, enabled);
    }

    @Override
    public boolean isPasswordExpired(String username) {
        return delegate.isPasswordExpired(username);
    }

    @Override
    public int getPasswordDays(String username) {
        return delegate.getPasswordDays(username);
    }

    @Override
    public void updateAuthorities(String username, GrantedAuthority[] authorities) {
        delegate.updateAuthorities(username, authorities);
    }

    @Override
    public List<UserDetails> getAllUsers() {
        return delegate.getAllUsers();
    }
}
