/*
 * Settings for delimited text exports, adding a separator character, a structure text format, a
 * header-row flag and a character set to the shared fields and titles.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.nio.charset.Charset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ExportSettings")
public class DelineatedTextConfig extends AbstractExportConfig {

	public static final String DEFAULT_STRUCTURE_FORMAT = "smiles:-H";
	
	private char separator; 
	
	private String structureFormat;
	
	private boolean includeFieldNamesAsHeader;
	
	private String charset;
	
	public DelineatedTextConfig(FileFormats extension, String description,
			char separator, String dataTreeId, String entityId) {
		super(extension, description, dataTreeId, entityId);
		this.separator = separator;
		// Only this constructor sets the default, so an instance JAXB builds keeps whatever the
		// XML holds, or null.
		this.structureFormat = DEFAULT_STRUCTURE_FORMAT; // default value
	}
	
	/**
	 * The copy keeps format, description, separator and ids. The structure format goes back to the
	 * default, the header flag to false and the charset to null, and no fields are exported.
	 */
	@Override
	public ExportConfig newInstance() {
		return new DelineatedTextConfig(this.getExtension(), this.getDescription(),
				this.separator, this.getDataTreeId(), this.getEntityId());
	}
	
	
	/**
	 * Constructor for JAXB
	 */
	private DelineatedTextConfig() {
		
	}
	
	public void setStructureFormat(String structureFormat) {
		this.structureFormat = structureFormat;
	}
	
	public void setIncludeFieldNamesAsHeader(boolean includeFieldNamesAsHeader) {
		this.includeFieldNamesAsHeader = includeFieldNamesAsHeader;
	}
	
	public void setCharset(Charset charset) {
		if(charset == null) {
			this.charset = null;
		} else {
			// The charset is kept by name so it is stored as a string, and getCharset resolves it
			// again on each call.
			this.charset = charset.name();
		}
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}
	
	public char getSeparator() {
		return this.separator;
	}
	
	public String getStructureFormat() {
		return this.structureFormat;
	}
	
	public boolean isIncludeFieldNamesAsHeader() {
		return this.includeFieldNamesAsHeader;
	}
	
	public Charset getCharset() {
		if(this.charset == null) {
			return null;
		}
		return Charset.forName(this.charset);
	}
	
}
