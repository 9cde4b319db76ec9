package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;

/**
 * This abstract class represents the configuration
 * of the multi structure exports.
 */
public abstract class AbstractStructureExportConfig extends AbstractExportConfig {
	
	/**
	 * Null until set. Each setter call replaces the previous value, so a config holds at most one
	 * named field.
	 */
	private FieldFormat namedField;
	
	private String paramString;
	
	/**
	 * Constructor, creates a new instance of this class
	 * @param extension The file format of the exported file 
	 * @param description The description of the exported file format
	 * @param paramString The parameter string of the export writer
	 * @param dataTreeId The id of the data tree that is being exported.
	 * @param entityId The entity id.
	 */
	protected AbstractStructureExportConfig(FileFormats extension,
			String description, String paramString, String dataTreeId, String entityId) {
		super(extension, description, dataTreeId, entityId);
		// Stored as given without parsing; null is allowed.
		this.paramString = paramString;
	}
	
	/**
	 * For jaxb
	 */
	protected AbstractStructureExportConfig() {
		//for jaxb
	}
	
	/**
	 * Sets the exported field as named.
	 * @param field The field reference
	 * @param formatOptions The format options of the field
	 */
	public void setNamedField(FieldReference field, String formatOptions) {
		// FieldFormat rejects a null field with a NullPointerException. Clearing the named field
		// is only possible through the FieldFormat overload.
		this.namedField = new FieldFormat(field, formatOptions);
	}
	
	/**
	 * Sets the exported field as named.
	 * @param ff The field together with its format options
	 */
	public void setNamedField(FieldFormat ff) {
		// Accepts null, which clears the named field.
		this.namedField = ff;
	}
	
	/**
	 * @return The named field or null if not set.
	 */
	public FieldFormat getNamedField() {
		return this.namedField;
	}
	
	/**
	 * Sets the param string used for this export parameters.
	 * @param paramString A String that contains the serialized form 
	 * of the relevant parameters.
	 */
	public void setParamString(String paramString) {
		this.paramString = paramString;
	}

	/**
	 * @return The serialized form of the parameters.
	 */
	public String getParamString() {
		return this.paramString;
	}
	
}
