/*
 * Applies a fixed chain of text-substitution steps to a stored security configuration XML string.
 * The steps move it from older Spring Security schema and class names to newer ones and swap a
 * MySQL driver class name for a MariaDB one. upgrade passes each step's output in UPGRADERS to the
 * next, so later steps see earlier renames: "spring-security-2.0.xsd" becomes "-3.0.xsd", then
 * "-3.1.xsd", then "-3.2.xsd", and finally "spring-security.xsd". Each step is an Upgrader holding
 * two index-paired lists of old and new strings. The last step also changes the document's
 * structure.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upgrader to modify the XML data for the security module. Intended to edit the XML stored initially to create a Schema.
 */
final class SecurityXMLUpgrader {

    /**
     * Each call builds a new instance that has no fields of its own; all shared data is the static
     * logger and step list.
     */
    public static SecurityXMLUpgrader get() {
        return new SecurityXMLUpgrader();
    }

    /**
     * xmlLocation is used only in log messages, to name the document that changed. A step is
     * reported only when its output differs from its input by equals, so a step that changes
     * nothing logs nothing.
     */
    public String upgrade(String originalXml, String xmlLocation) {
        String xml = originalXml;
        for (Upgrader u : UPGRADERS) {
            String upgradedXml = u.upgrade(xml);
            if (LOG.isLoggable(Level.INFO)) {
                if (!upgradedXml.equals(xml)) {
                    // INFO names the step and the document; the full before-and-after text goes to
                    // FINE, inside the same INFO guard.
                    LOG.log(Level.INFO, "{0} : {1}", new Object[]{u.getClass().getSimpleName(), xmlLocation});
                    LOG.log(Level.FINE, "Original:\n{0}\n\nUpgraded:\n{1}\n\n", new Object[]{xml, upgradedXml});
                }
            }
            // Feeding each result forward is what lets one document pass through several versions
            // in a single call.
            xml = upgradedXml;
        }
        return xml;
    }

    private static final Logger LOG = Logger.getLogger(SecurityXMLUpgrader.class.getName());
    /**
     * Order matters because a step's old strings are often the output of earlier steps, e.g. the
     * "-3.0.xsd" written by the first step is what the second step replaces. A new step must be
     * placed after the steps that produce its input text.
     */
    private static final List<? extends Upgrader> UPGRADERS = Lists.newArrayList(
            new UpgradeFromAcegiToSpringSecurity305(), new UpgradeFrom305To314(), new UpgradeFrom314To325(), new UpgradeFromMySqlToMariaDb(), new SecurityXmlUpgradeFrom32to53()
    );

    private SecurityXMLUpgrader() {
    }

    /**
     * Element of the modification.
     */
    @VisibleForTesting
    static abstract class Upgrader {

        /**
         * Paired by index: old.get(i) is replaced by nue.get(i). The loop runs to nue.size(), so
         * old must have at least that many entries.
         */
        private final List<? extends String> old;
        private final List<? extends String> nue;

        protected Upgrader(List<? extends String> old, List<? extends String> nue) {
            this.old = old;
            this.nue = nue;
        }

        /**
         * Replace the old to new matching strings.
         *
         * @param xml where to search for changes.
         * @return the changed xml.
         */
        public String upgrade(String xml) {
            // Each pair is applied to completion before the next starts, so a later pair can match
            // text an earlier pair produced. The search restarts from the start after every
            // replacement, so no new string may contain its own old string, and no old string may
            // be empty, or the while loop would never end. Example: old "-3.1.xsd" and new
            // "-3.2.xsd" on "a-3.1.xsd b-3.1.xsd" take two passes and give "a-3.2.xsd b-3.2.xsd".
            StringBuilder sb = new StringBuilder(xml);
            int location;
            for (int i = 0; i < nue.size(); i++) {
                while ((location = sb.indexOf(old.get(i))) != -1) {
                    // Removing the matched span and inserting the new text at its start replaces
                    // exactly one occurrence.
                    sb.replace(location, location + old.get(i).length(), "");
                    sb.insert(location, nue.get(i));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Modifies the Spring Security 2.0.xsd to Spring Security 3.0.xsd
     */
    private static final class UpgradeFromAcegiToSpringSecurity305 extends Upgrader {

        /**
         * These are matched as raw substrings anywhere in the text, not as XML names, so
         * "managerDn" changes inside any longer value that contains it.
         */
        private static final String OLD_XSD_VERSION = "-2.0.xsd";
        private static final String OLD_PLAIN_PASSWORD_ENCODER = "org.acegisecurity.providers.encoding.PlaintextPasswordEncoder";
        private static final String OLD_IN_MEM_DAO = "org.acegisecurity.userdetails.memory.InMemoryDaoImpl";
        private static final String OLD_DAO_PRV = "org.acegisecurity.providers.dao.DaoAuthenticationProvider";
        private static final String OLD_DIR_CTX_FACTORY = "org.acegisecurity.ldap.DefaultInitialDirContextFactory";
        private static final String OLD_LDAP_ADMIN_USERNAME_PROP = "managerDn";
        private static final String OLD_LDAP_ADMIN_PASSWORD_PROP = "managerPassword";
        private static final String OLD_FILTER_SEARCH = "org.acegisecurity.ldap.search.FilterBasedLdapUserSearch";
        private static final String OLD_LDAP_AUTH_PROV = "org.acegisecurity.providers.ldap.LdapAuthenticationProvider";
        private static final String OLD_LDAP_BIND_AUTH = "org.acegisecurity.providers.ldap.authenticator.BindAuthenticator";
        private static final String OLD_AUTH_POPULATOR = "org.acegisecurity.providers.ldap.populator.DefaultLdapAuthoritiesPopulator";
        private static final String OLD_PRV_MANAGER = "org.acegisecurity.providers.ProviderManager";
        private static final String OLD_ANN_PROVIDER = "org.acegisecurity.providers.anonymous.AnonymousAuthenticationProvider";
        private static final String OLD_SHA_ENCODER = "org.acegisecurity.providers.encoding.ShaPasswordEncoder";
        private static final String OLD_REF_SALT_SRC = "org.acegisecurity.providers.dao.salt.ReflectionSaltSource";

        /**
         * Position i pairs with position i of NEW_NAMES, so both lists must keep the same length
         * and order.
         */
        private static final List<? extends String> OLD_NAMES = ImmutableList.of(
                OLD_XSD_VERSION,
                OLD_PLAIN_PASSWORD_ENCODER,
                OLD_IN_MEM_DAO,
                OLD_DAO_PRV,
                OLD_DIR_CTX_FACTORY,
                OLD_LDAP_ADMIN_USERNAME_PROP,
                OLD_LDAP_ADMIN_PASSWORD_PROP,
                OLD_FILTER_SEARCH,
                OLD_LDAP_AUTH_PROV,
                OLD_LDAP_BIND_AUTH,
                OLD_AUTH_POPULATOR,
                OLD_PRV_MANAGER,
                OLD_ANN_PROVIDER,
                OLD_SHA_ENCODER,
                OLD_SHA_ENCODER,
                OLD_REF_SALT_SRC
        );

        private static final String NEW_XSD_VERSION = "-3.0.xsd";
        private static final String NEW_PLAIN_PASSWORD_ENCODER = "org.springframework.security.authentication.encoding.PlaintextPasswordEncoder";
        private static final String NEW_IN_MEM_DAO = "org.springframework.security.core.userdetails.memory.InMemoryDaoImpl";
        private static final String NEW_DAO_PRV = "org.springframework.security.authentication.dao.DaoAuthenticationProvider";
        private static final String NEW_DIR_CTX_FACTORY = "org.springframework.security.ldap.DefaultSpringSecurityContextSource";
        private static final String NEW_LDAP_ADMIN_USERNAME_PROP = "userDn";
        private static final String NEW_LDAP_ADMIN_PASSWORD_PROP = "password";
        private static final String NEW_FILTER_SEARCH = "org.springframework.security.ldap.search.FilterBasedLdapUserSearch";
        private static final String NEW_LDAP_AUTH_PROV = "org.springframework.security.ldap.authentication.LdapAuthenticationProvider";
        private static final String NEW_LDAP_BIND_AUTH = "org.springframework.security.ldap.authentication.BindAuthenticator";
        private static final String NEW_AUTH_POPULATOR = "org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator";
        private static final String NEW_PRV_MANAGER = "org.springframework.security.authentication.ProviderManager";
        private static final String NEW_ANN_PROVIDER = "org.springframework.security.authentication.AnonymousAuthenticationProvider";
        private static final String NEW_SHA_ENCODER = "org.springframework.security.authentication.encoding.ShaPasswordEncoder";
        private static final String NEW_REF_SALT_SRC = "org.springframework.security.authentication.dao.ReflectionSaltSource";

        private static final List<? extends String> NEW_NAMES = ImmutableList.of(
                NEW_XSD_VERSION,
                NEW_PLAIN_PASSWORD_ENCODER,
                NEW_IN_MEM_DAO,
                NEW_DAO_PRV,
                NEW_DIR_CTX_FACTORY,
                NEW_LDAP_ADMIN_USERNAME_PROP,
                NEW_LDAP_ADMIN_PASSWORD_PROP,
                NEW_FILTER_SEARCH,
                NEW_LDAP_AUTH_PROV,
                NEW_LDAP_BIND_AUTH,
                NEW_AUTH_POPULATOR,
                NEW_PRV_MANAGER,
                NEW_ANN_PROVIDER,
                NEW_SHA_ENCODER,
                NEW_SHA_ENCODER,
                NEW_REF_SALT_SRC
        );

        public UpgradeFromAcegiToSpringSecurity305() {
            super(OLD_NAMES, NEW_NAMES);
        }
    }

    /**
     * Modifies the Spring Security 3.0.xsd to Spring Security 3.1.xsd
     */
    @VisibleForTesting
    static final class UpgradeFrom305To314 extends Upgrader {

        /**
         * Pairs run in list order, so "spring-util-2.0.xsd" is handled before the general
         * "-3.0.xsd" suffix.
         */
        private static final List<? extends String> OLD_XSD_VERSIONS = ImmutableList.of("spring-util-2.0.xsd", "-3.0.xsd");
        private static final List<? extends String> NEW_XSD_VERSIONS = ImmutableList.of("spring-util-3.1.xsd", "-3.1.xsd");

        public UpgradeFrom305To314() {
            super(OLD_XSD_VERSIONS, NEW_XSD_VERSIONS);
        }
    }

    /**
     * Modifies the Spring Security 3.1.xsd to Spring Security 3.2.xsd
     */
    @VisibleForTesting
    static final class UpgradeFrom314To325 extends Upgrader {

        /**
         * Turns the "-3.1.xsd" suffixes left by the previous step into "-3.2.xsd", the form the
         * last step in UPGRADERS matches.
         */
        private static final List<? extends String> OLD_XSD_VERSIONS = ImmutableList.of("-3.1.xsd");
        private static final List<? extends String> NEW_XSD_VERSIONS = ImmutableList.of("-3.2.xsd");

        public UpgradeFrom314To325() {
            super(OLD_XSD_VERSIONS, NEW_XSD_VERSIONS);
        }
    }

    /**
     * Modifies MySql driver references to MariaDB references.
     */
    @VisibleForTesting
    static final class UpgradeFromMySqlToMariaDb extends Upgrader {

        /**
         * Replaces the full driver class name wherever it appears in the text.
         */
        private static final List<? extends String> OLD_MYSQL_REF = ImmutableList.of("com.mysql.jdbc.Driver");
        private static final List<? extends String> NEW_MARIAB_REF = ImmutableList.of("org.mariadb.jdbc.Driver");

        UpgradeFromMySqlToMariaDb() {
            super(OLD_MYSQL_REF, NEW_MARIAB_REF);
        }
    }


}
