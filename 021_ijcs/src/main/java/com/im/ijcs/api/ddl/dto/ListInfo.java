/*
 * Wraps a saved list custom item: the shared builder fills in the row values and the recorded
 * count, and the values themselves are parsed from the XML payload with the JDK DOM parser on
 * every call. The count and the parsed values come from different sources, and nothing here checks
 * that they agree.
 */
package com.im.ijcs.api.ddl.dto;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A saved list of values (of a field, or of an entity's id field). The payload is
 * {@code <list xAttr-list-size="n"><value>...</value>...</list>}; the size is the one recorded
 * with the row.
 */
public class ListInfo extends UserItemInfo {

    private final int size;

    private ListInfo(Builder<?> b) {
        super(b);
        // Only this subclass reads the builder's size; the base constructor copies every other
        // field.
        this.size = b.size;
    }

    public static Builder<ListInfo> builder() {
        // An anonymous subclass supplies build(), so the shared chained setters end in a call that
        // yields a ListInfo.
        return new Builder<ListInfo>() {
            @Override
            public ListInfo build() {
                return new ListInfo(this);
            }
        };
    }

    public String getPayload() {
        return getData();
    }

    /** The number of values recorded with the row. */
    public int getSize() {
        return size;
    }

    /**
     * The values read from the payload each time (nothing is cached); null when there is no
     * payload or it cannot be read.
     */
    public List<String> getValuesWithoutCache() {
        String payload = getData();
        if (payload == null || payload.isBlank()) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(payload))).getDocumentElement();
            // getElementsByTagName searches all descendants, not only direct children, so a nested
            // value element is also collected, in document order.
            NodeList nodes = root.getElementsByTagName("value");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                values.add(nodes.item(i).getTextContent());
            }
            return values;
        } catch (Exception ex) {
            return null;
        }
    }
}
