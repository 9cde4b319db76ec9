/*
 * JAXB target for the sort of one entity. The repeated field elements are read into private
 * FieldFlags entries, and getFieldFlags turns them into a map from field id to flags. The flags
 * text is passed through as read, not parsed.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sort of one entity of a data tree: {@code <sort entityId="..."><field id="..." flags="..."/></sort>},
 * the fields in sort order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SortInfo {

    @XmlAttribute
    private String entityId;
    @XmlElement(name = "field")
    private List<FieldFlags> fields = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    /** The sort flags of each field id, in sort order. */
    public Map<String, String> getFieldFlags() {
        // LinkedHashMap keeps the sort order; if a field id repeats, the later flags replace the
        // earlier ones but the id keeps its first position, e.g. [a:x, b:y, a:z] gives {a=z, b=y}.
        Map<String, String> flags = new LinkedHashMap<>();
        for (FieldFlags f : fields) {
            flags.put(f.id, f.flags);
        }
        return flags;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    private static class FieldFlags {

        @XmlAttribute
        private String id;
        @XmlAttribute
        private String flags;
    }
}
