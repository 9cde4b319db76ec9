package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Configuration of an entity over database tables ({@code <dbentity>}): its tables (the primary
 * one first, as schema-qualified names) and the generator of its ids.
 */
@XmlRootElement(name = "dbentity")
@XmlAccessorType(XmlAccessType.FIELD)
public class EntityInfo extends AbstractEntityInfo {

    /**
     * The type and settings of the generator of an entity's ids.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ValueGeneratorDTO {

        @XmlAttribute
        private String type;
        @XmlElement(name = "prop")
        private List<PropInfo> properties = new ArrayList<>();

        /** For JAXB. */
        protected ValueGeneratorDTO() {
        }

        public ValueGeneratorDTO(Properties props, String type) {
            this.type = type;
            if (props != null) {
                for (String name : props.stringPropertyNames()) {
                    properties.add(new PropInfo(name, props.getProperty(name)));
                }
            }
        }

        public String getType() {
            return type;
        }

        public Properties getProperties() {
            Properties props = new Properties();
            for (PropInfo p : properties) {
                props.setProperty(p.getName(), p.getValue());
            }
            return props;
        }
    }

    @XmlElement(name = "table")
    private List<String> tables = new ArrayList<>();
    @XmlElement(name = "valueGenerator")
    private ValueGeneratorDTO valueGenerator;

    /** For JAXB. */
    protected EntityInfo() {
    }

    public EntityInfo(String id, String name, String description, String implType, PrimaryKeyColumnDTO pk,
            List<String> tables, ValueGeneratorDTO valueGenerator, List<PropInfo> xAttributes) {
        super(id, name, description, implType, pk, xAttributes);
        this.tables = new ArrayList<>(tables);
        this.valueGenerator = valueGenerator;
    }

    public EntityInfo(EntityInfo other) {
        super(other);
        this.tables = new ArrayList<>(other.tables);
        this.valueGenerator = other.valueGenerator;
    }

    /**
     * The entity's tables as schema-qualified names, the primary one first.
     */
    public List<String> getTables() {
        return tables;
    }

    public ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }
}
