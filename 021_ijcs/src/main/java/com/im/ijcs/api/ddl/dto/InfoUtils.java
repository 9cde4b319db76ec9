/*
 * Converts DTOs to and from XML strings with JAXB, reusing one context per root class, and
 * converts property lists to ordered maps and back. Reading is lenient: any failure is logged at
 * FINE and becomes null. Writing is strict and throws IllegalArgumentException.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JAXB reading and writing of the item configuration DTOs.
 */
public final class InfoUtils {

    private static final Logger LOG = Logger.getLogger(InfoUtils.class.getName());
    /**
     * Contexts keyed by the class they were made for; creating one is costly, so repeated calls
     * for a class reuse it.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private InfoUtils() {
    }

    /**
     * Reads the XML into an instance of the given root class.
     *
     * @return the instance, or null when the XML cannot be read as that class
     */
    public static <T> T unmarshall(String xml, Class<T> clazz) {
        try {
            Object value = context(clazz).createUnmarshaller().unmarshal(new StringReader(xml));
            // A value of another type becomes null through the catch below as well.
            return clazz.cast(value);
        } catch (JAXBException | ClassCastException ex) {
            LOG.log(Level.FINE, "Cannot read " + clazz.getSimpleName() + " from XML", ex);
            return null;
        }
    }

    /** Writes the DTO as an XML document without the XML declaration. */
    public static String marshall(Object info) {
        try {
            Marshaller m = context(info.getClass()).createMarshaller();
            // This property is what leaves the declaration out.
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter out = new StringWriter();
            m.marshal(info, out);
            return out.toString();
        } catch (JAXBException ex) {
            throw new IllegalArgumentException("Cannot write " + info.getClass().getSimpleName() + " as XML", ex);
        }
    }

    /**
     * The properties as a map from name to value, in their order; an empty map for null.
     */
    public static Map<String, String> propsToMap(List<PropInfo> props) {
        Map<String, String> map = new LinkedHashMap<>();
        if (props != null) {
            for (PropInfo p : props) {
                // A repeated name keeps its first position but takes the later value: a=1, b=2,
                // a=3 gives {a=3, b=2}.
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    /**
     * The map as properties, in its order; an empty list for null.
     */
    public static List<PropInfo> mapToProps(Map<String, String> map) {
        List<PropInfo> props = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // Order follows the map's iteration, so a map made by propsToMap comes back in its
                // original order.
                props.add(new PropInfo(e.getKey(), e.getValue()));
            }
        }
        return props;
    }

    private static JAXBContext context(Class<?> clazz) throws JAXBException {
        JAXBContext ctx = CONTEXTS.get(clazz);
        if (ctx == null) {
            ctx = JAXBContext.newInstance(clazz);
            CONTEXTS.put(clazz, ctx);
        }
        return ctx;
    }
}
