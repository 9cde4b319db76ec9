/*
 * Interface that gives a user's name and the roles granted to them as Spring Security authorities.
 */
package com.im.ijcs.api.util;

import java.util.Collection;
import org.springframework.security.core.GrantedAuthority;

/**
 * A user of the server and the roles granted to them.
 */
public interface DFUser {

    String getUsername();

    Collection<? extends GrantedAuthority> getRoles();
}
