/*
 * Base model item with id, name, description, type, validity and a capability list that callers
 * query for services. Every item starts with three capabilities: itself, a custom properties store
 * and a login service; subclasses append more through addCapability. Property changes go through
 * one PropertyChangeSupport: setName(String) and setValid fire events, while the env-taking
 * setters and the remaining setters do not. Handles built by getHandle compare equal when they
 * wrap the same item with the same id.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.friend.customproperties.impl.DFCustomPropertiesImpl;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.ijcs.api.util.DFUser;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public class MItem implements DFItem, DFCapability {

    private String id;
    private String name;
    private String description;
    private String type;
    private boolean valid = true;
    /**
     * Guarded by its own monitor in getCapabilities and addCapability; the constructor adds to it
     * without locking.
     */
    protected final List<DFCapability> dfCapabilities;
    /**
     * Empty by default, so isPropertyEditable answers false for every name until
     * addPropertyEditable lists it.
     */
    private final Set<String> editableProperties = Sets.newHashSet();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected MItem(String id) {
        Preconditions.checkNotNull(id, "id");
        this.id = id;
        this.dfCapabilities = new ArrayList<>();
        // The item is its own first capability, followed by custom properties and the login
        // service; subclasses append after these.
        this.dfCapabilities.add(this);

        this.dfCapabilities.add(new DFCustomPropertiesImpl());

        // login service that always reports the admin user
        ((List) this.dfCapabilities).add(new IJCUserLoginService() {
            @Override
            public String whoAmI() {
                return "admin";
            }

            @Override
            public DFUser getMe() {
                return new DFUser() {
                    @Override
                    public String getUsername() {
                        return "admin";
                    }

                    @Override
                    public Collection<? extends GrantedAuthority> getRoles() {
                        return Collections.singleton(Roles.ADMIN);
                    }
                };
            }

            @Override
            public GrantedAuthority[] getMyRoles() {
                return new GrantedAuthority[]{Roles.ADMIN};
            }

            @Override
            public List<DFUserLoginInfo> getAllLogins() {
                return Collections.emptyList();
            }

            @Override
            public DFUserLoginInfo getLogin(String username) {
                if ("admin".equals(username)) {
                    return new DFUserLoginInfo("admin", new Date());
                }
                return null;
            }

            @Override
            public String findCurrentDDLLockOwner() {
                return null;
            }
        });
    }

    @Override
    public List<DFCapability> getCapabilities() {
        // Returns a copy taken under the lock, so callers can iterate it while other threads add
        // capabilities.
        synchronized (dfCapabilities) {
            return new ArrayList<>(dfCapabilities);
        }
    }

    @Override
    public void addCapability(DFCapability cap) {
        synchronized (dfCapabilities) {
            dfCapabilities.add(cap);
        }
    }

    final void firePropertyChange(String propName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propName, oldValue, newValue);
    }

    @Override
    public final void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void setId(String id) {
        Preconditions.checkNotNull(id, "id");
        this.id = id;
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        return editableProperties.contains(propertyName);
    }

    public void addPropertyEditable(String... propertyNames) {
        editableProperties.addAll(Arrays.asList(propertyNames));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // Falls back to the id when the name is null or empty; e.g. id "f1" with name "" gives
        // "f1".
        return Strings.isNullOrEmpty(name) ? id : name;
    }

    @Override
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        // PropertyChangeSupport skips the event when the old and new names are equal and non-null.
        firePropertyChange("name", oldName, name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Handle<? extends DFItem> getHandle() {
        return new Handle<DFItem>() {
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                // Only handles of this same anonymous class can match, so handles from other
                // Handle implementations are never equal to these.
                if (obj == null || !getClass().equals(obj.getClass())) {
                    return false;
                }
                Handle<?> h = (Handle) obj;
                // Each getHandle call builds a new object, so equality rests on the id and the
                // wrapped item rather than identity; hashCode uses the same pair.
                return Objects.equal(getId(), h.getId()) &&
                        Objects.equal(getInstance(), h.getInstance());
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(getId(), getInstance());
            }

            @Override
            public Object getId() {
                return MItem.this.getId();
            }

            @Override
            public DFItem getInstance() {
                return MItem.this;
            }
        };
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        boolean oldValid = this.valid;
        this.valid = valid;
        // Fires "valid" with boxed old and new values; no event is sent when the flag is
        // unchanged.
        firePropertyChange("valid", oldValid, valid);
    }

    @Override
    public void setName(String name, DFEnvironmentRW env) {
        // Unlike setName(String), this sets the name without firing a change event.
        this.name = name;
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
        this.description = description;
    }
}
