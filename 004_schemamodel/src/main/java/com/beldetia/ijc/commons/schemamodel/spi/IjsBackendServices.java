package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.SpiTrampoline;
import com.google.common.base.Preconditions;

/**
 * Entry point of one storage backend. Each create method returns a new provider instance, so
 * callers decide whether to keep and reuse one.
 */
public interface IjsBackendServices {

    /**
     * Creates a new {@link IjsStorageController}.
     *
     * @return the new created instance
     */
    IjsStorageController createStorageController();

    /**
     * Creates a new {@link IjsItemsProvider}.
     *
     * @return the new created instance
     */
    IjsItemsProvider createItemsProvider();

    /**
     * Creates a new {@link IjsItemPrivilegesProvider}.
     *
     * @return the new created instance
     */
    IjsItemPrivilegesProvider createItemPrivilegesProvider();

    /**
     * Creates a new {@link IjsInventoryProvider}.
     *
     * @return the new created instance
     */
    IjsInventoryProvider createInventoryProvider();

    /**
     * Creates a new {@link IjsUsersProvider}.
     *
     * @return the new created instance
     */
    IjsUsersProvider createUsersProvider();

    /**
     * Creates a new {@link IjsAuthoritiesProvider}.
     *
     * @return the new created instance
     */
    IjsAuthoritiesProvider createAuthoritiesProvider();

    /**
     * Factory for implementation-specific {@link IjsBackendServices}.
     */
    interface Factory {
        /**
         * Receives a Context made through SpiTrampoline, because code outside this package cannot
         * call the Context constructor.
         */
        IjsBackendServices createServices(Context context);
    }

    /**
     * Contains general information for creating a {@link IjsBackendServices}.
     */
    public static final class Context {

        /**
         * Only uri is checked for null; username and password may be null.
         */
        private final String uri;
        private final String usr;
        private final String pwd;

        // Lets the outer package create contexts through the package-private constructor.
        static {
            SpiTrampoline.register(new SpiTrampolineImpl());
        }

        public String getStorageUri() {
            return uri;
        }

        public String getUsername() {
            return usr;
        }

        public String getPassword() {
            return pwd;
        }

        /**
         * Package-private. Outside this package, contexts are built through SpiTrampolineImpl,
         * which the static block registers when this class is initialized.
         */
        Context(String uri, String usr, String pwd) {
            Preconditions.checkNotNull(uri, "uri");
            this.uri = uri;
            this.usr = usr;
            this.pwd = pwd;
        }
    }

}
