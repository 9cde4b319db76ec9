/*
 * Answers who is logged in to a schema: the current user's name, user object and authorities, plus
 * login records for all users or for one user named. Unlike the capabilities beside it, it does
 * not extend DFCapability.
 */
package com.im.df.api.capabilities;

import com.im.df.api.support.DFUserLoginInfo;
import com.im.ijcs.api.util.DFUser;
import java.util.List;
import org.springframework.security.core.GrantedAuthority;

/**
 * Who is logged in to a schema.
 */
public interface IJCUserLoginService {

    String whoAmI();

    DFUser getMe();

    GrantedAuthority[] getMyRoles();

    List<DFUserLoginInfo> getAllLogins();

    DFUserLoginInfo getLogin(String username);

    /**
     * The user holding the schema's structure lock, or null.
     */
    String findCurrentDDLLockOwner();
}
