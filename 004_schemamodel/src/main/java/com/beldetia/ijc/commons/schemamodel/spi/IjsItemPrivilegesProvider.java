package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.api.IjsItemPrivilege;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Storage API for privileges that schemas grant to inventoried items. Constraint scopes both
 * loading and change detection.
 */
public interface IjsItemPrivilegesProvider {

    /**
     * Load privileges that have been granted to a set of inventoried items by a set of schemas.
     *
     * @param constraint Which privileges to load.
     * @return Matching privileges.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsItemPrivilege> loadPrivileges(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Save and update privileges granted to inventoried items.
     *
     * @param created New privileges to be saved.
     * @param updated New versions of old privileges.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void savePrivileges(List<? extends IjsItemPrivilege> created, List<? extends IjsItemPrivilege> updated)
        throws IjsStorageAccessException;

    /**
     * Delete privileges that have been granted to inventoried items.
     *
     * @param refs Which privileges to delete.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void deletePrivileges(List<? extends IjsItemPrivilege> refs) throws IjsStorageAccessException;

    /**
     * Find out if the state of the privileges in the storage are different than the given version.
     * The scope of the query can be constrained.
     *
     * @param constraint Which items or schemas to query.
     * @return <code>true</code> if the privileges of the given items or the privileges provided by the given schemas
     * in the storage are different than the given version; <code>false</code> otherwise.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    boolean detectChanges(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Immutable filter. Each setter copies all five fields into a new instance with one replaced,
     * and this instance stays unchanged. Setters reject null, so a set field cannot be cleared.
     */
    public static final class Constraint {

        /**
         * All fields are null. It is shared because setters never modify it.
         */
        public static final Constraint EMPTY = new Constraint();

        public Constraint() {
            this(null, null, null, null, null);
        }

        private final String schemaId;
        private final String itemId;
        private final String authorityId;
        private final String privilegeId;
        private final Long version;


        public String getSchemaId() {
            return schemaId;
        }

        /**
         * Use the returned instance; this one keeps its old schemaId.
         */
        public Constraint setSchemaId(String schemaId) {
            Preconditions.checkNotNull(schemaId, "schemaId");
            return new Constraint(schemaId, itemId, authorityId, privilegeId, version);
        }

        public String getItemId() {
            return itemId;
        }

        public Constraint setItemId(String itemId) {
            Preconditions.checkNotNull(itemId, "itemId");
            return new Constraint(schemaId, itemId, authorityId, privilegeId, version);
        }

        public String getAuthorityId() {
            return authorityId;
        }

        public Constraint setAuthorityId(String authorityId) {
            Preconditions.checkNotNull(authorityId, "authorityId");
            return new Constraint(schemaId, itemId, authorityId, privilegeId, version);
        }

        public String getPrivilegeId() {
            return privilegeId;
        }

        public Constraint setPrivilegeId(String privilegeId) {
            Preconditions.checkNotNull(privilegeId, "privilegeId");
            return new Constraint(schemaId, itemId, authorityId, privilegeId, version);
        }

        public Long getVersion() {
            return version;
        }

        /**
         * Given the detectChanges contract, this is the version that the stored privileges are
         * compared against.
         */
        public Constraint setVersion(Long version) {
            Preconditions.checkNotNull(version, "version");
            return new Constraint(schemaId, itemId, authorityId, privilegeId, version);
        }

        /**
         * When adding a field, extend this constructor and every setter call, or the setters will
         * drop the new field.
         */
        private Constraint(String schemaId, String itemId, String authorityId, String privilegeId, Long version) {
            this.schemaId = schemaId;
            this.itemId = itemId;
            this.authorityId = authorityId;
            this.privilegeId = privilegeId;
            this.version = version;
        }
    }
}
