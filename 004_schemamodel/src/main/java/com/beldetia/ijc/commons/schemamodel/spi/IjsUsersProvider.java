package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * The storage API for load, save and delete users.
 */
public interface IjsUsersProvider {

    /**
     * Load users that satisfy the given constraint.
     *
     * @param constraint Which users to load.
     * @return Matching users.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsUser> loadUsers(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Save and update users.
     *
     * @param created New users to be saved.
     * @param updated New versions of old users.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void saveUsers(List<? extends IjsUser> created, List<? extends IjsUser> updated) throws IjsStorageAccessException;

    /**
     * Delete users.
     *
     * @param refs Which users to delete.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void deleteUsers(List<? extends IjsUserRef> refs) throws IjsStorageAccessException;

    /**
     * Immutable filter. Each setter returns a new copy with one field replaced and leaves this one
     * unchanged. Setters reject null, so a set field cannot be cleared.
     */
    public static final class Constraint {

        /**
         * All fields are null. It is shared because setters never modify it.
         */
        public static final Constraint EMPTY = new Constraint();

        public Constraint() {
            this(null, null, null, null);
        }

        private final String schemaId;
        private final String username;
        private final Long loginTime;
        private final Long version;


        public String getSchemaId() {
            return schemaId;
        }

        public Constraint setSchemaId(String schemaId) {
            Preconditions.checkNotNull(schemaId, "schemaId");
            return new Constraint(schemaId, username, loginTime, version);
        }

        public String getUsername() {
            return username;
        }

        public Constraint setUsername(String username) {
            Preconditions.checkNotNull(username, "username");
            return new Constraint(schemaId, username, loginTime, version);
        }

        public Long getLoginTime() {
            return loginTime;
        }

        /**
         * loginTime is a boxed Long, which lets it stay null when unset. The setter still rejects
         * null, so it cannot be unset after being set.
         */
        public Constraint setLoginTime(Long loginTime) {
            Preconditions.checkNotNull(loginTime, "loginTime");
            return new Constraint(schemaId, username, loginTime, version);
        }

        public Long getVersion() {
            return version;
        }

        public Constraint setVersion(Long version) {
            Preconditions.checkNotNull(version, "version");
            return new Constraint(schemaId, username, loginTime, version);
        }

        /**
         * When adding a field, extend this constructor and every setter call, or the setters will
         * drop the new field.
         */
        private Constraint(String schemaId, String username, Long loginTime, Long version) {
            this.schemaId = schemaId;
            this.username = username;
            this.loginTime = loginTime;
            this.version = version;
        }
    }
}
