package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;

import java.util.Collection;
import java.util.List;

/**
 * Stores all information which is necessary to export search
 * results.
 */
public interface ExportConfig {
	
	/**
	 * @return A new instance of this config class with the current settings.
	 */
	ExportConfig newInstance();
	
	/**
	 *
	 * @param extension Sets the file format.
	 *            e.g. Marvin.SDF
	 */
	void setExtension(FileFormats extension);

	/**
	 * @return Returns the file format of the export settings.
	 * e.g. Marvin.SDF
	 */
	FileFormats getExtension();

	/**
	 * @param description Sets a String description of the export fileExtension. 
	 * e.g. "Marvin SDfile"
	 */
	void setDescription(String description);

	/**
	 * @return Returns a String description of the export fileExtension. 
	 * e.g. "Marvin SDfile"
	 */
	String getDescription();
	
	/**
	 * @param dataTreeId Sets a String description of the dataTreeId.
	 */
	void setDataTreeId(String dataTreeId);

	/**
	 * @return Returns a String description of the dataTreeId. 
	 */
	String getDataTreeId();
	
	/**
	 * @param entityId Sets a String description of the entityId. 
	 * e.g. moln
	 */
	public void setEntityId(String entityId);
	
	/**
	 * @return Returns the entity id.
	 */
	public String getEntityId();
	
	/**
	 * Sets up a field as one that is to be exported.
	 * For structure fields, use
	 * {@link AbstractStructureExportConfig#setNamedField(FieldReference, String)} to set up extra
	 * export parameters.
	 * @param field
	 */
	void addExportedField(FieldReference field);
	
	/**
	 * The colon separated prefixed fieldId
	 * e.g. namedField entity id is prefixed
	 * @param fieldname
	 */
	void addConditionalFormattingField(String fieldname);

	/**
	 * Sets up the title of an exported field.
	 * @param fieldname The field id of the exported field. If the field
	 * is not yet set up as an exported field, nothing happens. 
	 * @param title
	 * @return True, if the fieldname specifies an exported field and the title has been set up.
	 */
	boolean setTitleForField(String fieldname, String title);

	
	/**
	 * @return The list of exported fields in the order they are to be exported.
	 */
	List<? extends FieldReference> getExportedFields();
	
	/**
	 * @return The list of fields for conditional formatting.
	 * if the list is empty no conditional formatting.
	 * the field ids has entity id prefix
	 */
	Collection<? extends String> getConditionalFormattingFields();
	
	/**
	 * @param fieldname
	 * @return The title of a given exported field.
	 * If the fieldname does not specify an exported field, null is returned.
	 */
	String getTitleForField(String fieldname);
	
	/**
	 * Removes all fields from the list of exported fields, but (possibly) keeps
	 * their titles. After this no field is considered exported. 
	 */
	void clearExportedFields();
	
	/**
	 * @return True if the file format can contain only one exportable single field
	 */
	public boolean isSingleFieldFormat();

}
