/*
 * Settings for spreadsheet exports: how structures are rendered (format, cell size, text format,
 * row repetition), header wrapping and row height, and data cell alignment and font. Among these
 * configurations it is the only one that keeps conditional formatting fields, held in a set that
 * is not written to XML. The public constructor supplies a 200 by 200 structure size and turns row
 * repetition on.
 */
package com.beldetia.ijc.export.api.config;

import com.google.common.collect.Sets;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collection;
import java.util.Collections;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ExportSettings")
public final class ExcelConfig extends AbstractExportConfig {
	
	/**
	 * Used only by the public constructor; the JAXB constructor leaves width and height at 0
	 * unless the XML sets them.
	 */
	private static final int DEFAULT_STRUCTURE_WIDTH = 200;
	
	private static final int DEFAULT_STRUCTURE_HEIGHT = 200;
	
	//Structure
	
	private ExcelStructureFormat structureFormat;
	
	private int structureSizeWidth;
	
	private int structureSizeHeight;
	
	private String structureTextFormat;
	
	private boolean repeatRows;
	
	//Header
	
	private String wrapHeaderText;
	
	private int headerRowHeight;
	
	//DataCell
	
	private String align;
	
	private String vAlign;
	
	private String fontName;
	
	private int fontSize;
	
	/**
	 * As a hash set, it keeps one entry when an id is added twice, and its iteration order is not
	 * defined. Being transient, it is empty after a config is read from XML.
	 */
	@XmlTransient
	private final Collection<String> cfFields = Sets.newHashSet();
	
	public ExcelConfig(FileFormats extension, String description,
			ExcelStructureFormat structureFormat, String dataTreeId, String entityId) {
		super(extension, description, dataTreeId, entityId);
		this.structureFormat = structureFormat;
		this.structureSizeWidth = DEFAULT_STRUCTURE_WIDTH;
		this.structureSizeHeight = DEFAULT_STRUCTURE_HEIGHT;
		this.repeatRows = true;
	}
	
	/**
	 * Constructor for JAXB
	 */
	private ExcelConfig() {
	
	}
	
	@Override
	public void addConditionalFormattingField(String fieldId) {
		this.cfFields.add(fieldId);
	}

	/**
	 * Returns a read-only view, so ids added later show through it.
	 */
	@Override
	public Collection<? extends String> getConditionalFormattingFields() {
		return Collections.unmodifiableCollection(this.cfFields);
	}

	/**
	 * Only format, description, structure format and ids carry over. Sizes return to 200 and row
	 * repetition to true, other settings take their zero values, and exported and conditional
	 * formatting fields start empty.
	 */
	@Override
	public ExportConfig newInstance() {
		return new ExcelConfig(
				this.getExtension(),
				this.getDescription(),
				this.getStructureFormat(),
				this.getDataTreeId(),
				this.getEntityId());
	}

	public void setStructureFormat(ExcelStructureFormat structureFormat) {
		this.structureFormat = structureFormat;
	}

	public void setStructureSizeWidth(int structureSizeWidth) {
		this.structureSizeWidth = structureSizeWidth;
	}
	
	public void setStructureSizeHeight(int structureSizeHeight) {
		this.structureSizeHeight = structureSizeHeight;
	}
	
	public void setStructureTextFormat(String structureTextFormat) {
		this.structureTextFormat = structureTextFormat;
	}

	public void setRepeatRows(boolean repeatRows) {
		this.repeatRows = repeatRows;
	}

	public void setWrapHeaderText(String wrapHeaderText) {
		this.wrapHeaderText = wrapHeaderText;
	}
	
	public void setHeaderRowHeight(int headerRowHeight) {
		this.headerRowHeight = headerRowHeight;
	}
	
	public void setAlign(String align) {
		this.align = align;
	}

	public void setVAlign(String vAlign) {
		this.vAlign = vAlign;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public ExcelStructureFormat getStructureFormat() {
		return structureFormat;
	}
	
	public int getStructureSizeWidth() {
		return structureSizeWidth;
	}
	
	public int getStructureSizeHeight() {
		return this.structureSizeHeight;
	}
	
	public String getStructureTextFormat() {
		return this.structureTextFormat;
	}
	
	public boolean isRepeatRows() {
		return this.repeatRows;
	}

	public String getWrapHeaderText() {
		return this.wrapHeaderText;
	}
	
	public int getHeaderRowHeight() {
		return this.headerRowHeight;
	}
	
	public String getAlign() {
		return this.align;
	}

	public String getVAlign() {
		return this.vAlign;
	}

	public String getFontName() {
		return this.fontName;
	}

	public int getFontSize() {
		return this.fontSize;
	}

}
