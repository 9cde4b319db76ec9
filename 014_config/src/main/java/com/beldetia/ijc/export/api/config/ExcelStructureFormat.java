/*
 * Structure formats for spreadsheet cells, each with a display name, which toString also returns,
 * and an image flag that is true only for EMF, PNG and JPEG.
 */
package com.beldetia.ijc.export.api.config;

/**
 * Types of structure export in excel.
 */
public enum ExcelStructureFormat {
	
	JC4XL("JChem for Excel", false),
	EMF("EMF", true),
	PNG("PNG", true),
	JPEG("JPEG", true),
	SMILES("SMILES", false),
	CXSMILES("CXSMILES", false),
	INCHI("InChi", false);
	
	private final String name;
	
	private final boolean image;
	
	ExcelStructureFormat(String name, boolean image) {
		this.name = name;
		this.image = image;
	}
	
	public boolean isImage() {
		return this.image;
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
}
