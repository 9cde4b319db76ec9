/*
 * Value identifying a user by schema and username. Equality, hashing and text are final, so every
 * subclass, including users with extra data, compares only on these two fields. The static factory
 * hands out shared instances through a weak cache.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Either user or a reference to a user.
 *
 */
public class IjsUserRef {

  public final IjsItemRef getSchemaRef() {
    return schemaRef;
  }

  public final String getUsername() {
    return username;
  }

  @Override
  public final int hashCode() {
    // Standard 7/19 fold: with both fields null the result is 19*(19*7) = 2527.
    int hash = 7;
    hash = 19 * hash + (this.schemaRef != null ? this.schemaRef.hashCode() : 0);
    hash = 19 * hash + (this.username != null ? this.username.hashCode() : 0);
    return hash;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Accepts any subclass, so a user and a plain reference with the same schema and username are
    // equal.
    if (!(obj instanceof IjsUserRef)) {
      return false;
    }
    final IjsUserRef other = (IjsUserRef) obj;
    if (this.schemaRef == null ? other.schemaRef != null : !this.schemaRef.equals(other.schemaRef)) {
      return false;
    }
    if (this.username == null ? other.username != null : !this.username.equals(other.username)) {
      return false;
    }
    return true;
  }
  
  @Override
  public final String toString() {
    return MoreObjects.toStringHelper(this)
            .add("schemaRef", schemaRef)
            .add("username", username)
            .toString();
  }

  /**
   * Returns an equal instance that is already cached if it is still reachable, otherwise the new
   * one, which is then cached.
   */
  public static IjsUserRef get(String schemaId, String username) {
    return CACHE.getOrCache(new IjsUserRef(schemaId, username));
  }

  private static final RefCache<IjsUserRef> CACHE = new RefCache<IjsUserRef>();
  private final IjsItemRef schemaRef;
  private final String username;

  IjsUserRef(String schemaId, String username) {
    Preconditions.checkNotNull(schemaId, "schemaId");
    Preconditions.checkNotNull(username, "username");
    this.schemaRef = IjsItemRef.get(schemaId, schemaId);
    this.username = username;
  }
}
