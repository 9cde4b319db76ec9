/*
 * Collects database and IJC connection settings through chained setters and turns them into a
 * Properties object in build(). build() reads every field set so far and picks a database schema
 * either from the JDBC URL fragment or, for Oracle and SQL Server, from the database user.
 * Credentials are written through encryptIfNeeded, so they are stored AES-encrypted.
 * decryptIfNeeded is used only to derive that schema name from the user. Setters may be called in
 * any order and more than once: the last value wins, and nothing is checked until build().
 */
package com.beldetia.ijc.admintool.api.operations;

import com.im.ijcs.api.util.CryptoUtils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static java.util.Locale.ENGLISH;

/**
 * Builds the IJC connection properties.
 */
final class IjcProps {
    
    private static final Pattern RDBM_TYPE_PATTERN = Pattern.compile("^jdbc:([a-zA-Z0-9]+):");

    /**
     * Starts the fluent chain; each call returns a fresh instance whose fields are all null.
     */
    public static IjcProps builder() {
        return new IjcProps();
    }

    public Properties build() {
        final Properties props = new Properties();

        // The vendor decides whether the URL is split at '#'; a URL without a JDBC vendor keeps
        // any '#' as part of the stored database.url.
        final String rdbmType = getRdbmType(databaseUrl);

        if (rdbmType != null) {
            // For "jdbc:oracle:thin:@h:1521:X#APP", database.url becomes
            // "jdbc:oracle:thin:@h:1521:X" and database.schema becomes "APP"; the fragment always
            // wins over the user-derived schema.
            final JdbcUri jdbcUri = new JdbcUri(checkNotNull(databaseUrl, "databaseUrl"));
            props.setProperty("database.url", jdbcUri.getUri());
            if (jdbcUri.getFragment() != null) {
                props.setProperty("database.schema", jdbcUri.getFragment());
            } else {
                // Without a fragment, Oracle and SQL Server take the database user as the schema.
                // The user is decrypted first so the cleartext name is used, then upper-cased with
                // the English locale so the result does not depend on the default locale. A
                // non-null empty user yields an empty schema, and other vendors get no schema
                // property.
                if (("oracle".equals(rdbmType) || "sqlserver".equals(rdbmType)) && databaseUser != null) {
                    props.setProperty("database.schema", decryptIfNeeded(databaseUser).toUpperCase(ENGLISH));
                }
            }
        } else {
            props.setProperty("database.url", checkNotNull(databaseUrl, "databaseUrl"));
        }
        
        // Null or empty credentials are left out instead of being written as empty values; this
        // check is separate from the schema derivation above, which only needs a non-null user.
        if (!isNullOrEmpty(databaseUser)) {
            props.setProperty("database.username", encryptIfNeeded(databaseUser));
        }
        if (!isNullOrEmpty(databasePassword)) {
            props.setProperty("database.password", encryptIfNeeded(databasePassword));
        }

        props.setProperty("showoptions.ijc.username", "ALWAYS");
        props.setProperty("showoptions.db.username", "DEFAULT");

        // Properties, being a Hashtable, throws NullPointerException for a null value, so
        // ijcSchemaName must be set before build() even though it has no explicit check.
        props.setProperty("schema.name", ijcSchemaName); // human-readable name of IJC schema

        // Like databaseUrl, the schema id is explicitly required; when it is missing, the
        // NullPointerException names "ijcSchemaId".
        props.setProperty("schema.id", checkNotNull(ijcSchemaId, "ijcSchemaId"));
        
        if (!isNullOrEmpty(ijcUsername)) {
            props.setProperty("ijc.username", encryptIfNeeded(ijcUsername));
        }
        if (!isNullOrEmpty(ijcPassword)) {
            props.setProperty("ijc.password", encryptIfNeeded(ijcPassword));
        }
        
        // Refresh settings are written only when both the id and the URL are non-empty; setting
        // only one of them adds nothing.
        if (!isNullOrEmpty(schemaRefreshId) && !isNullOrEmpty(schemaRefreshUrl)) {
            // The URL may consist of multiple URLs separated by a space.
            // In that case each URL gets its own property, named with a
            // numeric postfix.
            final String[] urls = schemaRefreshUrl.split(" ");
            // Example: "u1 u2" is written as ijc.schema.refresh.url1=u1 and
            // ijc.schema.refresh.url2=u2, while "u1" alone keeps the unnumbered key. Numbering
            // starts at 1.
            if (urls.length == 1) {
                props.setProperty("ijc.schema.refresh.url", schemaRefreshUrl); // the standard way
            } else {
                for (int idx = 0; idx < urls.length; idx++) {
                    final int nameIdx = idx + 1;
                    props.setProperty("ijc.schema.refresh.url" + nameIdx, urls[idx]);
                }
            }
            props.setProperty("ijc.schema.refresh.id", schemaRefreshId);
        }
        
        return props;
    }

    //-------------------------------------------------------------------------
    public IjcProps databaseUrl(final String databaseUrl) {
        this.databaseUrl = databaseUrl;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps databaseUser(final String databaseUser) {
        this.databaseUser = databaseUser;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps databasePassword(final String databasePassword) {
        this.databasePassword = databasePassword;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps ijcSchemaId(final String ijcSchemaId) {
        this.ijcSchemaId = ijcSchemaId;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps ijcSchemaName(final String ijcSchemaName) {
        this.ijcSchemaName = ijcSchemaName;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps ijcUsername(final String ijcUsername) {
        this.ijcUsername = ijcUsername;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps ijcPassword(final String ijcPassword) {
        this.ijcPassword = ijcPassword;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps schemaRefreshUrl(final String schemaRefreshUrl) {
        this.schemaRefreshUrl = schemaRefreshUrl;
        return this;
    }

    //-------------------------------------------------------------------------
    public IjcProps schemaRefreshId(final String schemaRefreshId) {
        this.schemaRefreshId = schemaRefreshId;
        return this;
    }

    //-------------------------------------------------------------------------
    private IjcProps() {
    }

    //-------------------------------------------------------------------------
    private String databaseUrl;
    private String databaseUser;
    private String databasePassword;
    
    private String ijcSchemaName;
    private String ijcSchemaId;
    private String ijcUsername;
    private String ijcPassword;
    
    private String schemaRefreshUrl;
    private String schemaRefreshId;

    //-------------------------------------------------------------------------
    private static String getRdbmType(final String databaseUrl) {
        final Matcher m = RDBM_TYPE_PATTERN.matcher(databaseUrl);
        return m.find() ? m.group(1) : null;
    }
    
    //-------------------------------------------------------------------------
    /*
     * Encrypts cleartext with AES. Text that is already AES-encrypted is kept,
     * text encrypted in the obsolete DES format is decrypted and re-encrypted.
     */
    private static String encryptIfNeeded(String text) {
        // Null or empty text is returned as is. CryptoUtils failures are rethrown unchecked, so
        // build() aborts and returns no Properties at all.
        try {
            return isNullOrEmpty(text)
                    || CryptoUtils.isAES(text)
                    ? text
                    : CryptoUtils.encrypt(CryptoUtils.hasObsoletePrefix(text)
                        ? CryptoUtils.decryptDES(text)
                        : text);
        } catch (CryptoUtils.CryptoException e) {
            throw new RuntimeException(e);
        }
    }
    
    //-------------------------------------------------------------------------
    private static String decryptIfNeeded(String text) {
        // Reverses encryption for reading: AES text is decrypted, text with the obsolete prefix is
        // DES-decrypted, and anything else is taken as cleartext and returned unchanged; empty
        // text comes back as is.
        try {
            return isNullOrEmpty(text)
                    ? text
                    : CryptoUtils.isAES(text)
                        ? CryptoUtils.decrypt(text)
                        : CryptoUtils.hasObsoletePrefix(text)
                            ? CryptoUtils.decryptDES(text)
                            : text;
        } catch (CryptoUtils.CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    //-------------------------------------------------------------------------
    private static final class JdbcUri {
        /**
         * Splits at the last '#', so "jdbc:x:db#a#b" keeps "jdbc:x:db#a" as the URI and "b" as the
         * fragment. A fragment that is blank after trimming becomes null, so a URL ending in "#  "
         * falls back to the user-derived schema.
         */
        public JdbcUri(final String jdbcConnectUri) {
            final int crosshash = jdbcConnectUri.lastIndexOf('#');
            if (crosshash != -1) {
                uri = jdbcConnectUri.substring(0, crosshash);
                fragment = emptyToNull(jdbcConnectUri.substring(crosshash + 1).trim());
            } else {
                uri = jdbcConnectUri;
                fragment = null;
            }
        }
        
        public String getUri() {
            return uri;
        }
        
        public String getFragment() {
            return fragment;
        }
        
        private final String uri;
        private final String fragment;
    }
}
