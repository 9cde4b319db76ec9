/*
 * Single structure field export settings that use only the inherited parameter string and named
 * field.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Export settings for single field exports e.g. smiles, inchi etc
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ExportSettings")
public class SingleFieldConfig extends AbstractStructureExportConfig {
	
	public SingleFieldConfig(FileFormats extension, String description,
			String paramString, String dataTreeId, String entityId) {
		super(extension, description, paramString, dataTreeId, entityId);
	}

	/**
	 * Copies format, description, parameter string and ids; the named field and exported fields
	 * are not carried over. Whether isSingleFieldFormat is true depends on the extension passed
	 * in, not on this class.
	 */
	@Override
	public ExportConfig newInstance() {
		return new SingleFieldConfig(this.getExtension(), this.getDescription(),
				this.getParamString(), this.getDataTreeId(), this.getEntityId());
	}
	
	/**
	 * Constructor for JAXB
	 */
	private SingleFieldConfig() {

	}

}
