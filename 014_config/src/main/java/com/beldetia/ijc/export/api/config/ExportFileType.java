package com.beldetia.ijc.export.api.config;

/**
 * Several types share EXCEL_POI, so a FileFormats value alone does not identify the type.
 */
public enum ExportFileType {
	SDF ("MDL SDF file", FileFormats.MARVIN_SDF, true),
	MRV ("Beldetia MRV format", FileFormats.MARVIN_MRV, true),
	RDF ("MDL RDF file", FileFormats.MARVIN_RDF, true),
	SMILES ("Daylight smiles file", FileFormats.SINGLE_FIELD_SMILES, true),
	CXSMARTS ("Beldetia extended smarts file", FileFormats.SINGLE_FIELD_CXSMARTS, true),
	CXON ("Beldetia Object Notation file", FileFormats.SINGLE_FIELD_CXON, true),
	CSV ("Comma separated text", FileFormats.DELINEATED_TEXT_CSV, false),
	TXT ("Tab separated text", FileFormats.DELINEATED_TEXT, false),
	JC4XL ("JChem for Excel with structures", FileFormats.EXCEL_POI, true),
	XLSMOL ("Microsoft Excel with structure images", FileFormats.EXCEL_POI, true),
	XLS ("Microsoft Excel", FileFormats.EXCEL_POI, false),
	PDF ("Portable Document Format", FileFormats.PDF, false);
	
	private final String description;
	
	private final FileFormats fileFormat;
	
	private final boolean requiresStructure;
	
	ExportFileType(String description, FileFormats fileFormat, boolean requiresStructure) {
		this.description = description;
		this.fileFormat = fileFormat;
		this.requiresStructure = requiresStructure;
	}
	
	/**
	 * @return The extension without the dot, e.g. sdf
	 */
	public String getExtension() {
		if(this == TXT) {
			return "txt";
		}
		// Example: ".SDF" becomes ".sdf" and then "sdf". All three Excel types give "xlsx".
		return this.fileFormat.getExtension().toLowerCase().substring(1);
	}
	
	/**
	 * @return A description of this fileformat, e.g. MDL SDF file (*.sdf)
	 */
	public String getDescription() {
		// Example: SDF gives "MDL SDF file (*.sdf)".
		return this.description+" (*."+this.getExtension()+")";
	}
	
	/**
	 * @return Returns the enum representing the file format.
	 */
	public FileFormats getFileFormat() {
		return this.fileFormat;
	}
	
	/**
	 * @return True if the export file supports structures. e.g. True for sdf not for csv.
	 */
	public boolean isRequiresStructure() {
		return this.requiresStructure;
	}
	
	/**
	 * Paired with fromId: SDF gives "sdf", and fromId("sdf") gives SDF back.
	 */
	public String toId() {
		return this.name().toLowerCase();
	}
	
	public static ExportFileType fromId(String id) {
		// Unknown ids throw IllegalArgumentException from valueOf. A null id throws
		// NullPointerException.
		return ExportFileType.valueOf(id.toUpperCase());
	}
	
}
