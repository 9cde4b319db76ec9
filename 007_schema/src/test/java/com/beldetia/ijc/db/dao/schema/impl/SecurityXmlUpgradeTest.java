/*
 * Feeds Spring bean XML through SecurityXMLUpgrader's chain, and through
 * SchemaXmlDocUpgraderFrom32to53 alone. It then inspects the result with XPath on a parsed DOM and
 * with plain text checks. The first test starts from an Acegi-era file and also checks that
 * upgrading the output again changes nothing. The second checks what the single document upgrader
 * leaves out or keeps.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.df.api.util.xml.XMLUtils;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The security XML upgrade chain and the 3.2 to 5.3 document upgrader on their own input. */
public class SecurityXmlUpgradeTest {

    /**
     * Acegi configuration with one case for each rewrite: an old schema location, a MySQL driver,
     * a plain text encoder, and a salt source with the property that uses it. It also holds two
     * in-memory user maps (one password already prefixed with {noop}), a provider list, a local
     * ref, and an LDAP factory with a password attribute and managerDn.
     */
    private static final String ACEGI_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- security -->\n"
            + "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans spring-beans-2.0.xsd\">\n"
            + "  <bean id=\"authenticationPolicy\" class=\"x.Policy\"/>\n"
            + "  <bean id=\"ds\" class=\"x.Ds\"><property name=\"driverClassName\" value=\"com.mysql.jdbc.Driver\"/></bean>\n"
            + "  <bean id=\"enc\" class=\"org.acegisecurity.providers.encoding.PlaintextPasswordEncoder\"/>\n"
            + "  <bean id=\"salt\" class=\"org.acegisecurity.providers.dao.salt.ReflectionSaltSource\"/>\n"
            + "  <bean id=\"dao\" class=\"org.acegisecurity.providers.dao.DaoAuthenticationProvider\">\n"
            + "    <property name=\"passwordEncoder\" ref=\"enc\"/>\n"
            + "    <property name=\"userDetailsService\"><ref local=\"users\"/></property>\n"
            + "    <property name=\"saltSource\" ref=\"salt\"/>\n"
            + "  </bean>\n"
            + "  <bean id=\"users\" class=\"org.acegisecurity.userdetails.memory.InMemoryDaoImpl\">\n"
            + "    <property name=\"userMap\"><value>bob=secret,ROLE_USER\nann={noop}pw,ROLE_ADMIN</value></property>\n"
            + "  </bean>\n"
            + "  <bean id=\"users2\" class=\"org.acegisecurity.userdetails.memory.InMemoryDaoImpl\">\n"
            + "    <property name=\"userMap\"><value>joe=pw2,ROLE_USER</value></property>\n"
            + "  </bean>\n"
            + "  <bean id=\"pm\" class=\"org.acegisecurity.providers.ProviderManager\">\n"
            + "    <property name=\"providers\"><list><ref bean=\"dao\"/></list></property>\n"
            + "  </bean>\n"
            + "  <bean id=\"ldap\" class=\"org.acegisecurity.ldap.DefaultInitialDirContextFactory\" password=\"pw\">\n"
            + "    <property name=\"managerDn\" value=\"cn=admin\"/>\n"
            + "  </bean>\n"
            + "</beans>\n";

    @Test
    public void chainUpgradesAcegiConfigurationToNewestFormat() throws Exception {
        String xml = SecurityXMLUpgrader.get().upgrade(ACEGI_XML, "test");
        Document doc = parse(xml);
        XPath xp = XPathFactory.newInstance().newXPath();

        // The versioned schema location spring-beans-2.0.xsd was replaced by the unversioned one.
        assertTrue(xml.contains("spring-beans.xsd"));
        assertFalse(xml.contains("acegisecurity"));
        // The MySQL driver class was replaced by the MariaDB one.
        assertTrue(xml.contains("org.mariadb.jdbc.Driver"));
        // the unsupported salt source and the property that referenced it are gone
        assertEquals("0", xp.evaluate("count(//*[@id='salt'] | //*[@ref='salt'])", doc));
        // the plain text encoder became a delegating encoder with a no-op default
        assertEquals("0", xp.evaluate("count(//bean[@id='enc'])", doc));
        assertEquals("org.springframework.security.crypto.password.NoOpPasswordEncoder",
                xp.evaluate("/beans/bean[@id='defaultEncoder']/@class", doc));
        assertEquals("createDelegatingPasswordEncoder",
                xp.evaluate("/beans/bean[@id='passwordEncoder']/@factory-method", doc));
        // in-memory users: constructor argument, passwords marked as plain text once
        assertEquals("org.springframework.security.provisioning.InMemoryUserDetailsManager",
                xp.evaluate("/beans/bean[@id='users']/@class", doc));
        // Only bob's password gains {noop}; ann's already had it and is not prefixed twice.
        assertEquals("bob={noop}secret,ROLE_USER\nann={noop}pw,ROLE_ADMIN",
                xp.evaluate("/beans/bean[@id='users']/constructor-arg[@name='users']/value", doc));
        assertEquals("joe={noop}pw2,ROLE_USER",
                xp.evaluate("/beans/bean[@id='users2']/constructor-arg[@name='users']/value", doc));
        // The providers list moved from a property to a constructor argument named providers.
        assertEquals("providers", xp.evaluate("/beans/bean[@id='pm']/constructor-arg/@name", doc));
        assertEquals("{noop}pw", xp.evaluate("/beans/bean[@id='ldap']/@password", doc));
        // managerDn was renamed to userDn, and the <ref local> to users became <ref bean>.
        assertEquals("userDn", xp.evaluate("/beans/bean[@id='ldap']/property/@name", doc));
        assertTrue(xml.contains("<ref bean=\"users\"/>"));
        // the newest format is stable
        assertEquals(xml, SecurityXMLUpgrader.get().upgrade(xml, "test"));
    }

    @Test
    public void docUpgraderLeavesUnreferencedEncoderOutAndKeepsPrefixedPasswords() throws Exception {
        // The encoder bean is referenced by nothing, and the one password is already prefixed.
        String xml = "<beans>\n  <bean id=\"enc\" class=\"org.springframework.security.authentication.encoding.ShaPasswordEncoder\"/>\n"
                + "  <bean id=\"u\" class=\"x.U\" password=\"{noop}a\"/>\n</beans>";
        SchemaXmlDocUpgraderFrom32to53 up = new SchemaXmlDocUpgraderFrom32to53(parse(xml));
        Document doc = parse(up.upgrade());
        XPath xp = XPathFactory.newInstance().newXPath();
        // With no reference to the old encoder, the upgrader drops enc and adds neither
        // defaultEncoder nor passwordEncoder.
        assertEquals("0", xp.evaluate("count(//bean[@id='enc' or @id='defaultEncoder' or @id='passwordEncoder'])", doc));
        // An existing {noop} prefix is kept as it is.
        assertEquals("{noop}a", xp.evaluate("//bean[@id='u']/@password", doc));
    }

    /**
     * Parses a string into a DOM with the factory from XMLUtils; used for both input and output
     * documents.
     */
    private static Document parse(String xml) throws Exception {
        return XMLUtils.createDocumentBuilderFactoryInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }
}
