/*
 * Capability that maps each Spring Security authority a schema knows to the name shown for it.
 */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import java.util.Map;
import org.springframework.security.core.GrantedAuthority;

/**
 * The roles a schema knows, with their display names.
 */
public interface IJCRolesInfoService extends DFCapability {

    Map<GrantedAuthority, String> getRoles();
}
