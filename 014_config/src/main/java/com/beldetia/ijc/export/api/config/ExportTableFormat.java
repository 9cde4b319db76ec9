package com.beldetia.ijc.export.api.config;

import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Font;

/**
 * Provides information in order to perform formatted table exports such as excel.
 */
public interface ExportTableFormat {
	
	/**
	 * @param colId The column id
	 * @return The width of the column or nothing if not set up.
	 */
	public Optional<Integer> getColumnWidth(String colId);
	
	/**
	 * @return The height of the table rows or nothing if not set up.
	 */
	public Optional<Integer> getRowHeight();
	
	/**
	 * Returns the formatting to be used with the value of the given cell
	 * @param colId 
	 * @param value The value that is to be formatted
	 * @return The TextFormatInfo object
	 */
	public TextFormatInfo getTextFormatInfo(String colId, Object value, Object id);
	
	
	/**
	 * Returns a plain String instead of an Optional like the width and height getters, so
	 * Optional.absent() cannot be used to detect an unset pattern.
	 */
	public String getNumberFormatPattern(String colId);
	
	/**
	 * @param colId The column id
	 * @return If the given column is conditionally formatted returns an optional with
	 * the column id of the column that holds the additional information required in order 
	 * to format the cell content.
	 */
	public Optional<String> getConditionalFormattingFieldId(String colId);
	
	/**
	 * @param colId The column id
	 * @return The HeaderFormatInfo object
	 */
	public HeaderFormatInfo getHeaderFormatInfo(String colId);
		
	/**
	 * The interface that represents the formatting options of a given field value.
	 */
	public interface TextFormatInfo {
		
		/**
		 * The text form of the value passed to getTextFormatInfo.
		 */
		public String getValueAsText();
		
		public Font getFont();
		
		/**
		 * Alignment is a plain int. The interface fixes no set of allowed values, and the same
		 * holds for the vertical and header alignment.
		 */
		public int getHorizontalAlignment();
		
		public int getVerticalAlignment();
		
		/**
		 * Colors and fonts are java.awt types, which the exporter has to convert to its target
		 * format.
		 */
		public Color getBackground();
		
		public Color getForeground();
		
		/**
		 * @return True if the text is to be wrapped.
		 */
		public boolean getLineWrap();
		
	}
	
	/**
	 * The interface that represents the formatting options of a given header 
	 */
	public interface HeaderFormatInfo {
		
		public String getText();
		
		public Font getFont();
		
		public int getAlignment();
		
		public Color getBackground();
	
	}

}
