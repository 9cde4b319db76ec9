package com.beldetia.ijc.export.api.config;

/**
 * Holds export fileExtension information
 */
public enum FileFormats {
	
	/**
	 * Every extension is upper case with a leading dot. ExportFileType.getExtension depends on
	 * this when it drops the first character and lowercases the rest.
	 */
	MARVIN_SDF(".SDF"),
	
	MARVIN_RDF(".RDF"),
	
	MARVIN_MRV(".MRV"),
	
	/**
	 * Shared by all three Excel types in ExportFileType.
	 */
	EXCEL_POI(".XLSX"),
	
	DELINEATED_TEXT_CSV(".CSV"),
	
	DELINEATED_TEXT(".TXT"),
	
	SINGLE_FIELD_SMILES(".SMILES"),
	
	SINGLE_FIELD_SMARTS(".SMARTS"),
	
	SINGLE_FIELD_CXSMILES(".CXSMILES"),
	
	SINGLE_FIELD_CXSMARTS(".CXSMARTS"),
	
	SINGLE_FIELD_CXON(".CXON"),
	
	SINGLE_FIELD_INCHI(".INCHI"),
	
	PDF(".PDF");

	private final String extension;
	
	FileFormats(String extension) {
		this.extension = extension;
	}
	
	/**
	 * @return The extension of the file fileExtension with uppercase letters and a dot, e.g .SDF.
	 */
	public String getExtension() {
		return this.extension;
	}
	
}
