/*
 * Immutable user value that adds an optional login time to the schema id and username it inherits.
 * Instances come only from the nested builder, which collects fields from setters or from another
 * user and then passes itself to the package-private constructor.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * IJ server user representation.
 *
 */
public final class IjsUser extends IjsUserRef {

  public Long getLoginTime() {
    return loginTime;
  }

  /**
   * Equality inherited from the reference ignores login time, so this also compares loginTime; a
   * null other fails the first check and returns false.
   */
  public boolean identicalTo(IjsUser other) {
    return
            Objects.equal(this, other) &&
            Objects.equal(loginTime, other.loginTime);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private String schemaId;
    private String username;
    private Long loginTime;

    /**
     * Copies all three fields, so a following loginAt call can change only the time.
     */
    public Builder copyOf(IjsUser user) {
      Preconditions.checkNotNull(user, "user");
      this.schemaId = user.getSchemaRef().getSchemaId();
      this.username = user.getUsername();
      this.loginTime = user.getLoginTime();
      return this;
    }

    public Builder identifiedBy(String schemaId, String username) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaId), "Null or empty 'schemaId'");
      Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "Null or empty 'username'");
      this.schemaId = schemaId;
      this.username = username;
      return this;
    }

    public Builder identifiedBy(IjsUserRef userRef) {
      Preconditions.checkNotNull(userRef, "userRef");
      this.schemaId = userRef.getSchemaRef().getSchemaId();
      this.username = userRef.getUsername();
      return this;
    }

    public Builder loginAt(Long loginTime) {
      this.loginTime = loginTime;
      return this;
    }

    /**
     * No checks here: fields never set stay null and reach the superclass constructor, which
     * rejects a null schema id or username.
     */
    public IjsUser build() {
      return new IjsUser(this);
    }
  }
  private final Long loginTime;

  IjsUser(Builder b) {
    super(b.schemaId, b.username);
    this.loginTime = b.loginTime;
  }
}
