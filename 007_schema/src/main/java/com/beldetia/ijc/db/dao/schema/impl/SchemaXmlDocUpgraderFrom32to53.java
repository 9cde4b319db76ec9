/*
 * Rewrites a Spring bean-definition XML DOM in place so its security beans fit the newer Spring
 * Security API, then serializes it to a string. upgrade runs a fixed sequence of steps. First it
 * removes the salt-source beans and whatever references them. Next it replaces the plaintext and
 * SHA encoders with a delegating passwordEncoder and defaultEncoder pair, then adds a {noop}
 * prefix to password attributes. Last it turns named properties into constructor-args and renames
 * the classes of four beans. Most steps pass an XPath expression and a callback to doUpgrade,
 * which applies the callback to each matching node of the shared doc.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.util.xml.XMLUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrades the security bean definitions of a schema XML document from 3.2 to 5.3.
 */
final class SchemaXmlDocUpgraderFrom32to53 {


    private static final Logger LOG = Logger.getLogger(SchemaXmlDocUpgraderFrom32to53.class.getName());


    /**
     * Each pattern is filled in with String.format; the value is placed inside single quotes.
     */
    private static final String EXPR_BEAN_BY_CLASS = "/beans/bean[@class='%s']";
    private static final String EXPR_BEAN_BY_ID = "/beans/bean[@id='%s']";
    /**
     * Matches any element, at any depth, whose ref attribute equals the given id.
     */
    private static final String EXPR_FIND_REFERENCES = "//*[@ref='%s']";
    private static final String EXPR_ALL_NODES_WITH_PASSWORD = "//*[@password]";
    /**
     * Relative to a bean node; it finds the value under the constructor-arg named users, which
     * exists only after fixInMemoryDaoImpl has converted the userMap property.
     */
    private static final String EXPR_USERS_VALUE = "./constructor-arg[@name='users']/value";

    private static final String PASSWORD = "password";
    /**
     * Spring Security's delegating encoder reads a leading {id}, and noop selects the plain-text
     * encoder, so prefixed passwords keep matching as stored.
     */
    private static final String NOOP_PREFIX = "{noop}";

    private static final String CLASS_ATTR = "class";
    private static final String ID_ATTR = "id";
    private static final String NAME_ATTR = "name";
    private static final String REF_ATTR = "ref";

    private static final String BEAN = "bean";
    private static final String CONSTRUCTOR_ARG = "constructor-arg";
    private static final String PROPERTY = "property";

    /**
     * Beans of these classes are deleted, along with every element that refers to them by id.
     */
    private static final List<String> UNSUPPORTED = Arrays.asList(
        "org.springframework.security.authentication.dao.ReflectionSaltSource",
        "com.im.df.impl.db.persist.NullSaltSource"
    );

    /**
     * JAXP XPath objects are not thread-safe, so an upgrader instance must not be used from
     * several threads at once.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    /**
     * Every step mutates this document directly; nothing is copied.
     */
    private Document doc;

    SchemaXmlDocUpgraderFrom32to53(final Document doc) {
        this.doc = doc;
    }

    /**
     * Steps run in this order; fixInMemoryDaoImpl must run last among the bean steps because its
     * password pass reads the users constructor-arg that its own wrap step creates.
     */
    String upgrade() throws TransformerException {
        removeUnsupported(UNSUPPORTED);

        fixPlainTextEncoder();
        fixShaEncoder();
        migratePlainTextPassword();

        fixProviderManager();
        fixAnonymousAuthenticationProvider();
        fixAffirmativeBased();
        fixInMemoryDaoImpl();

        return writeToString();
    }

    @VisibleForTesting
    String writeToString() throws TransformerException {
        final StringWriter writer = new StringWriter();
        final StreamResult result = new StreamResult(writer);

        final TransformerFactory tf = XMLUtils.createTransformerFactoryInstance();
        final DOMSource domSource = new DOMSource(doc);
        // Marks the document standalone before serialization; this also changes doc itself, not
        // just the output.
        doc.setXmlStandalone(true);
        final Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(domSource, result);

        return writer.toString();
    }

    @VisibleForTesting
    void removeUnsupported(final List<String> classes) {
        classes.forEach(clazz -> doUpgrade(beanByClass(clazz), this::remove));
    }

    @VisibleForTesting
    void fixPlainTextEncoder() {
        // Null algorithm, so the new defaultEncoder gets no constructor-arg.
        doUpgrade(beanByClass("org.springframework.security.authentication.encoding.PlaintextPasswordEncoder"),
            (Node node) -> fixEncoder(node, "org.springframework.security.crypto.password.NoOpPasswordEncoder", null));

    }

    @VisibleForTesting
    void fixShaEncoder() {
        // "SHA-1" becomes the value of the defaultEncoder's constructor-arg.
        doUpgrade(beanByClass("org.springframework.security.authentication.encoding.ShaPasswordEncoder"),
            (Node node) -> fixEncoder(node,
                "org.springframework.security.crypto.password.MessageDigestPasswordEncoder", "SHA-1"));

    }

    @VisibleForTesting
    void migratePlainTextPassword() {
        // Covers every element carrying a password attribute. addNoopPrefix leaves empty or
        // already prefixed values alone, so running this twice does not double the prefix; for
        // example "secret" becomes "{noop}secret".
        final NodeList nodeList = search(EXPR_ALL_NODES_WITH_PASSWORD, doc.getDocumentElement());
        if (null != nodeList) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Element element = (Element) nodeList.item(i);
                element.setAttribute(PASSWORD, addNoopPrefix(element.getAttribute(PASSWORD)));
            }
        }

    }

    @VisibleForTesting
    void fixProviderManager() {
        doUpgrade(beanByClass("org.springframework.security.authentication.ProviderManager"),
            this::fixProviderManager);

    }

    @VisibleForTesting
    void fixAnonymousAuthenticationProvider() {
        doUpgrade(beanByClass("org.springframework.security.authentication.AnonymousAuthenticationProvider"),
            this::fixAnonymousAuthenticationProvider);

    }

    @VisibleForTesting
    void fixAffirmativeBased() {
        doUpgrade(beanByClass("org.springframework.security.access.vote.AffirmativeBased"),
            this::fixAffirmativeBased);

    }

    @VisibleForTesting
    void fixInMemoryDaoImpl() {
        doUpgrade(beanByClass("org.springframework.security.core.userdetails.memory.InMemoryDaoImpl"),
            this::fixInMemoryDaoImpl);

    }

    /**
     * The replacement beans are added only if some element references the old encoder's id, but
     * the old bean is removed either way. It is removed through the two-argument remove, so
     * references to it are not chased.
     */
    private void fixEncoder(final Node node, final String encoderName, final String algorithm) {
        if (isBeanUsed(((Element) node).getAttribute(ID_ATTR))) {
            final Element passEncoder = createPasswordEncoder();

            final Element defaultEncoder = doc.createElement(BEAN);
            defaultEncoder.setAttribute(ID_ATTR, "defaultEncoder");
            defaultEncoder.setAttribute(CLASS_ATTR, encoderName);
            if (null != algorithm) {
                final Element arg = doc.createElement(CONSTRUCTOR_ARG);
                arg.setAttribute("value", algorithm);
                defaultEncoder.appendChild(arg);
            }

            // The new beans go into the <beans> root element.
            final Node beans = doc.getDocumentElement();
            final Node authPolicyBean = getAuthPolicy();
            final Node refChild;
            // New beans go just after the authenticationPolicy bean when it exists and has a
            // following sibling. Otherwise they go before the root's last child, and if the root
            // has no children, insertBefore with null appends.
            if (authPolicyBean == null || authPolicyBean.getNextSibling() == null) {
                refChild = beans.getLastChild();
            } else {
                refChild = authPolicyBean.getNextSibling();
            }
            beans.insertBefore(passEncoder, refChild);
            // Inserting defaultEncoder before passEncoder yields the order defaultEncoder,
            // passwordEncoder.
            beans.insertBefore(defaultEncoder, passEncoder);
        }
        remove(node.getParentNode(), node);

    }

    /**
     * Builds a factory-method bean whose defaultPasswordEncoderForMatches refers to
     * defaultEncoder, the bean fixEncoder creates alongside it.
     */
    private Element createPasswordEncoder() {
        final Element passEncoder = doc.createElement(BEAN);
        passEncoder.setAttribute(ID_ATTR, "passwordEncoder");
        passEncoder.setAttribute(CLASS_ATTR, "org.springframework.security.crypto.factory.PasswordEncoderFactories");
        passEncoder.setAttribute("factory-method", "createDelegatingPasswordEncoder");
        final Element property = doc.createElement(PROPERTY);
        property.setAttribute(NAME_ATTR, "defaultPasswordEncoderForMatches");
        property.setAttribute(REF_ATTR, "defaultEncoder");
        passEncoder.appendChild(property);
        return passEncoder;
    }

    private Node getAuthPolicy() {
        final String expr = String.format(EXPR_BEAN_BY_ID, "authenticationPolicy");
        final NodeList nodeList = search(expr, doc);
        // Returns the first match or null; null tells fixEncoder to fall back to the end of the
        // root.
        return nodeList != null && nodeList.getLength() > 0 ? nodeList.item(0) : null;
    }

    private boolean isBeanUsed(final String id) {
        final String expr = String.format(EXPR_FIND_REFERENCES, id);
        final NodeList nodeList = search(expr, doc.getDocumentElement());
        return null != nodeList && nodeList.getLength() > 0;
    }

    private void fixProviderManager(final Node node) {
        wrap("providers", "org.springframework.security.authentication.ProviderManager").upgrade(node);
    }

    private void fixAnonymousAuthenticationProvider(final Node node) {
        wrap("key", "org.springframework.security.authentication.AnonymousAuthenticationProvider").upgrade(node);
    }

    private void fixAffirmativeBased(final Node node) {
        wrap("decisionVoters", "org.springframework.security.access.vote.AffirmativeBased").upgrade(node);
    }

    private void fixInMemoryDaoImpl(final Node node) {
        // The userMap property becomes a constructor-arg named users, and the class is set to
        // InMemoryUserDetailsManager; then its passwords are migrated.
        wrap("userMap", "users", "org.springframework.security.provisioning.InMemoryUserDetailsManager").upgrade(node);
        fixInMemoryDaoPasswords(node);
    }

    /**
     * Each newline-separated line with exactly one '=' gets its right side prefixed:
     * "bob=secret,ROLE_USER" becomes "bob={noop}secret,ROLE_USER". Lines with no '=' or several
     * stay as they are. So does "bob=", since split drops the trailing empty string and leaves one
     * part.
     */
    private void fixInMemoryDaoPasswords(final Node node) {
        final NodeList valueList = search(EXPR_USERS_VALUE, node);
        if (null != valueList && valueList.getLength() > 0) {
            final Element valueNode = (Element) valueList.item(0);
            final String vals = valueNode.getTextContent();
            if (null != vals) {
                final String[] parts = vals.split("\n");
                final StringJoiner migrated = new StringJoiner("\n");
                for (final String part : parts) {
                    String[] sp = part.split("=");
                    if (sp.length == 2) {
                        migrated.add(sp[0] + "=" + addNoopPrefix(sp[1]));
                    } else {
                        migrated.add(part);
                    }
                }
                valueNode.setTextContent(migrated.toString());
            }
        }
    }

    /**
     * On a bad expression the problem is logged at WARNING and null is returned; every caller
     * treats null as no match.
     */
    private NodeList search(final String expression, final Node node) {
        try {
            return (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
        } catch (XPathExpressionException ex) {
            LOG.log(Level.WARNING, "There was a problem evaluating the expression " + expression, ex);
            return null;

        }
    }

// CHECKSTYLE:OFF
    private DiffBean wrap(final String name, final String clazz) {
        return wrap(name, name, clazz);
    }

    private DiffBean wrap(final String name, final String newName, final String clazz) {
        // A new map on each call matters because DiffBean.upgrade removes entries from it.
        final LinkedHashMap<String, String> constr2properties = new LinkedHashMap<>();
        constr2properties.put(name, newName);
        final DiffBean bean = new DiffBean(clazz, constr2properties);
        return bean;
    }
// CHECKSTYLE:ON

    private void remove(final Node node) {
        final Node parent = node.getParentNode();
        if (null != parent) {
            remove(parent, node);
        }
        // Runs after the detach, so the reference search no longer sees the removed node.
        final Node idAttr = node.getAttributes().getNamedItem(ID_ATTR);
        if (null != idAttr) {
            removeRefences(idAttr);
        }
    }

    /**
     * First a whitespace-only text node just before the element is removed, then a comment just
     * before that, recursively with its own leading whitespace. For "\n  <!-- c -->\n  <bean/>",
     * all of it goes, and no blank line or orphaned comment is left.
     */
    private void remove(final Node parent, final Node node) {
        Node prevElem = node.getPreviousSibling();
        if (null != prevElem && prevElem.getNodeType() == Node.TEXT_NODE
            && prevElem.getNodeValue().trim().length() == 0) {
            parent.removeChild(prevElem);
        }

        prevElem = node.getPreviousSibling();
        if (null != prevElem && prevElem.getNodeType() == Node.COMMENT_NODE) {
            remove(parent, prevElem);
        }

        parent.removeChild(node);
    }

    private void removeRefences(final Node ref) {
        final String refId = ref.getNodeValue();
        final String expr = String.format(EXPR_FIND_REFERENCES, refId);
        final NodeList nodeList = search(expr, doc.getDocumentElement());
        if (null != nodeList) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);
                remove(node);
            }
        }
    }

    private String beanByClass(final String clazz) {
        return String.format(EXPR_BEAN_BY_CLASS, clazz);
    }

    private void doUpgrade(final String condition, final Consumer<Node> consumer) {
        final NodeList nodeList = search(condition, doc.getDocumentElement());
        if (null != nodeList) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);
                consumer.accept(node);
            }
        }
    }

    private String addNoopPrefix(final String value) {
        // Null, empty or already prefixed values come back unchanged; anything else gets {noop} in
        // front.
        if (null == value || value.isEmpty() || value.startsWith(NOOP_PREFIX)) {
            return value;
        } else {
            return NOOP_PREFIX + value;
        }
    }

    /**
     * Holds the new class name and a map from each old property name to the name of the
     * constructor-arg that replaces it.
     */
    private class DiffBean {

        private final String newClass;
        private final LinkedHashMap<String, String> constructors2Properties;

        DiffBean(final String newClass, final LinkedHashMap<String, String> properties2Constructors) {
            this.newClass = newClass;
            this.constructors2Properties = properties2Constructors;
        }

        /**
         * Existing constructor-args whose name equals a map key drop that key, so those properties
         * are not converted; the class is renamed in every case.
         */
        void upgrade(final Node oldNode) {
            removeExistingConstructorArgs(oldNode);
            ((Element) oldNode).setAttribute(CLASS_ATTR, newClass);
            constructors2Properties.keySet()
                .forEach(constructorArgName -> trasformPropertyToConstructorArg(oldNode, constructorArgName));
        }

        private void removeExistingConstructorArgs(final Node node) {
            final NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final Node child = children.item(i);

                final String name = getName(child, CONSTRUCTOR_ARG);
                if (null != name) {
                    constructors2Properties.remove(name);
                }
            }
        }

        /**
         * Each property element with a matching name is replaced by a constructor-arg carrying its
         * attributes, the mapped name and its moved children. The new element goes before the
         * property's previous sibling. Because the live child list keeps the same length, the loop
         * then resumes on the property's original next sibling.
         */
        private void trasformPropertyToConstructorArg(final Node node, final String propertyName) {
            final NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final Node child = children.item(i);

                if (propertyName.equals(getName(child, PROPERTY))) {
                    final Element constrArg = doc.createElement(CONSTRUCTOR_ARG);
                    copyAttributes((Element) child, constrArg);
                    constrArg.setAttribute(NAME_ATTR, constructors2Properties.get(propertyName));
                    // appendChild moves nodes rather than copying them. The children are collected
                    // first because the live child list shrinks while they move.
                    copyChildren((Element) child, constrArg);

                    final Node prev = child.getPreviousSibling();
                    node.removeChild(child);
                    node.insertBefore(constrArg, prev);
                }
            }
        }

        private String getName(final Node node, final String attrName) {
            // The node name is checked first, so text and comment nodes return null before
            // getAttributes is touched.
            return attrName.equals(node.getNodeName())
                && node.getAttributes().getNamedItem(NAME_ATTR) != null
                ? node.getAttributes().getNamedItem(NAME_ATTR).getNodeValue() : null;
        }

        private void copyChildren(final Node from, final Node to) {
            final NodeList children = from.getChildNodes();
            final List<Node> collected = new ArrayList<>();
            for (int i = 0; i < children.getLength(); i++) {
                collected.add(children.item(i));
            }
            collected.forEach(node -> to.appendChild(node));

        }

        private void copyAttributes(final Element from, final Element to) {
            final NamedNodeMap attrs = from.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                final Attr attr = (Attr) attrs.item(i);
                // Each Attr is cloned because an attribute node can belong to only one element at
                // a time.
                to.setAttributeNode((Attr) attr.cloneNode(false));
            }
        }

    }

}
