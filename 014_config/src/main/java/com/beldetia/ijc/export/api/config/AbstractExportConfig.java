/*
 * Holds the settings every export configuration shares: format, description, data tree id, entity
 * id and an ordered list of exported fields with optional titles. clearExportedFields moves each
 * title into a backup map before it empties the list. addExportedField then takes a title back
 * from that map by field id, so titles survive a clear followed by a re-add.
 */
package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class AbstractExportConfig implements ExportConfig {
	
	private FileFormats extension;
	
	private String description;
	
	private String dataTreeId;
	
	private String entityId;
	
	/**
	 * Kept in export order and written as repeated "field" elements. Adding the same field id
	 * twice appends a second entry, and title lookups and updates only reach the first match.
	 */
	@XmlElement(name="field")
	private final List<ExportField> exportedFields = Lists.newArrayList();
	
	/**
	 * Maps field id to title and is filled only by clearExportedFields. Entries are overwritten
	 * but never removed, and a field cleared without a title overwrites its entry with null.
	 */
	private final Map<String, String> fieldsTitlesBackup = Maps.newHashMap(); 
	
	AbstractExportConfig(FileFormats extension, String description,
			String dataTreeId, String entityId) {
		this.extension = extension;
		this.description = description;
		this.dataTreeId = dataTreeId;
		this.entityId = entityId;
	}
	
	AbstractExportConfig() {
		//for jaxb
	}

	@Override
	public void setExtension(FileFormats extension) {
		this.extension = extension;
	}

	@Override
	public FileFormats getExtension() {
		return this.extension;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public void setDataTreeId(String dataTreeId) {
		this.dataTreeId = dataTreeId;		
	}

	@Override
	public String getDataTreeId() {
		return this.dataTreeId;
	}
	
	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	@Override
	public String getEntityId() {
		return this.entityId;
	}
	
	@Override
	public void addExportedField(FieldReference field) {
		final String fieldId = field.getFieldId();
		this.exportedFields.add(new ExportField(fieldId, field.getEntityId(), null)); //title is restored from the backup below
		// If field "mw" was cleared with title "Weight", the backup yields "Weight" and it goes
		// onto the entry just appended. With no backup entry the lookup gives null and the title
		// stays null.
		this.setTitleForField(fieldId, this.fieldsTitlesBackup.get(fieldId));
	}

	@Override
	public boolean setTitleForField(String fieldId, String title) {
		// A null title is refused, so the method returns false and leaves the field untouched even
		// when its id is exported.
		if (title == null) {
			return false;
		}
		for (ExportField exportedField : this.exportedFields) {
			if (exportedField.fieldId.equals(fieldId)) {
				exportedField.fieldTitle = title;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public List<? extends FieldReference> getExportedFields() {
		// Each call builds new references, and the read-only result carries no titles.
		List<FieldReference> result = Lists.newArrayList();
		for (ExportField exportField : this.exportedFields) {
			result.add(new FieldReference(exportField.entityId,exportField.fieldId));
		}
		return Collections.unmodifiableList(result);
	}
	
	/**
	 * Does nothing here, so the base getter always reports an empty set; ExcelConfig overrides
	 * both methods.
	 */
	@Override
	public void addConditionalFormattingField(String fieldId) {
		//empty
	}
	
	@Override
	public Collection<? extends String> getConditionalFormattingFields() {
		return Collections.emptySet();
	}

	@Override
	public String getTitleForField(String fieldId) {
		for (ExportField exportField : this.exportedFields) {
			if (exportField.fieldId.equals(fieldId)) {
				return exportField.fieldTitle;
			}
		}
		return null;
	}
	
	@Override
	public void clearExportedFields() {
		// Titles are saved before the list is emptied; swapping these two steps would lose them.
		for (ExportField exportField : this.exportedFields) {
			this.fieldsTitlesBackup.put(exportField.fieldId, exportField.fieldTitle);
		}
		this.exportedFields.clear();
	}

	@Override
	public boolean isSingleFieldFormat() {
		FileFormats extension = this.extension;
		// A null extension or any format outside these six gives false.
		return extension == FileFormats.SINGLE_FIELD_CXON || 
				extension == FileFormats.SINGLE_FIELD_CXSMARTS || 
				extension == FileFormats.SINGLE_FIELD_CXSMILES || 
				extension == FileFormats.SINGLE_FIELD_INCHI || 
				extension == FileFormats.SINGLE_FIELD_SMARTS || 
				extension == FileFormats.SINGLE_FIELD_SMILES;
	}
	
	/**
	 * Serialized as attributes; the private no-argument constructor gives JAXB an empty instance
	 * to fill.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	private static final class ExportField {
		@XmlAttribute
		private final String fieldId, entityId;
		@XmlAttribute
		private String fieldTitle;
		
		private ExportField() {
			this.fieldId = null;
			this.entityId = null;
			this.fieldTitle = null;
		}
		
		private ExportField(String fieldId, String entityId, String fieldTitle) {
			this.fieldId = fieldId;
			this.entityId = entityId;
			this.fieldTitle = fieldTitle;
		}
	}

}
