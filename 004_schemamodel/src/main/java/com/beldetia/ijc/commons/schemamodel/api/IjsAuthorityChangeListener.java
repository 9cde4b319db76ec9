/*
 * Callback contract for receiving batches of authorities that were added, removed or changed, each
 * event carrying a collection of IjsAuthority values.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import java.util.Collection;

/**
 * Generic roles/authority add/modify/delete events.
 */
public interface IjsAuthorityChangeListener {

    void authoritiesAdded(Collection<? extends IjsAuthority> authorities);

    void authoritiesRemoved(Collection<? extends IjsAuthority> authorities);

    void authoritiesChanged(Collection<? extends IjsAuthority> authorities);
}
