/*
 * Declares user-account storage that Spring Security can use directly, since it extends
 * UserDetailsService and so serves loadUserByUsername during authentication. Besides lookup it
 * covers table setup, creating and deleting users, password and enabled-flag changes, password age
 * and expiry, authorities and a full listing of users.
 */
package com.beldetia.ijc.db.dao.schema.api;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public interface IjcUserDetailsDao extends UserDetailsService {

    @Override
    UserDetails loadUserByUsername(String username) throws UsernameNotFoundException;

    boolean tablesExist();

    void createTables();

    void addUser(String user, String password, boolean enabled, GrantedAuthority[] authorities);

    /**
     * The longer overload also takes a password age in days and an expired flag, which the shorter
     * one does not.
     */
    void addUser(String user, String password, boolean enabled, int passwordDays, boolean passwordExpired, GrantedAuthority[] authorities);

    void deleteUser(String user);

    boolean updatePassword(String user, String password);

    boolean updatePassword(String user, String password, int passwordDays, boolean passwordExpired);

    void updateEnabled(String username, boolean enabled);

    boolean isPasswordExpired(String user);

    int getPasswordDays(String user);

    void updateAuthorities(String user, GrantedAuthority[] authorities);

    List<UserDetails> getAllUsers();

}
