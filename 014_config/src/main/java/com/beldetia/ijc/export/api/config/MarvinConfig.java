/*
 * Settings for structure file exports that add a column-space flag, a character set, 2D generation
 * and a line ending choice to the inherited parameter string and named field.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.nio.charset.Charset;

/**
 * Export configuration for Beldetia exportable single structure field file types.
 * e.g MolExportParams based exports options
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ExportSettings")
public class MarvinConfig extends AbstractStructureExportConfig {
	
	private boolean removeSpaceFromColumn;
	
	private String charset;
	
	/**
	 * Field initializers run for both constructors, so 2D generation starts on and the OS line
	 * ending off even for instances JAXB builds.
	 */
	private boolean generate2D = true;

	private boolean osLineEndChar = false;
	
	public MarvinConfig(FileFormats extension, String description,
			String paramString, boolean removeSpaceFromColumn, String dataTreeId, String entityId) {
		super(extension, description, paramString, dataTreeId, entityId);
		this.removeSpaceFromColumn = removeSpaceFromColumn;
	}
	
	/*
	 * Constructor for JAXB
	 */
	private MarvinConfig() {
		
	}
	
	/**
	 * The copy keeps format, description, parameter string, the space flag and ids. The named
	 * field, charset, 2D and line-ending settings return to their defaults, and no fields are
	 * exported.
	 */
	@Override
	public ExportConfig newInstance() {
		return new MarvinConfig(this.getExtension(), this.getDescription(),
				this.getParamString(), this.removeSpaceFromColumn, this.getDataTreeId(), this.getEntityId());
	}

	public boolean isRemoveSpaceFromColumn() {
		return this.removeSpaceFromColumn;
	}
	
	public void setRemoveSpaceFromColumn(boolean val) {
		this.removeSpaceFromColumn = val;
	}

	public void setGenerate2D(boolean val) {
		this.generate2D = val;
	}

	public void setOSLineEndChar(boolean val) {
		this.osLineEndChar = val;
	}

	public void setCharset(Charset charset) {
		if(charset == null) {
			this.charset = null;
		} else {
			this.charset = charset.name();
		}
	}
	
	public boolean isGenerate2D() {
		return this.generate2D;
	}

	public Charset getCharset() {
		if(this.charset == null) {
			return null;
		}
		return Charset.forName(this.charset);
	}

	public boolean isOsLineEndChar() {
		return this.osLineEndChar;
	}

}
