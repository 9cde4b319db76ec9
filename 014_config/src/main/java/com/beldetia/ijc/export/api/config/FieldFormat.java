package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.Preconditions;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Represents the format of a field during export.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class FieldFormat {
	
	/**
	 * Null only for JAXB-created instances. The public constructor rejects a null field with a
	 * NullPointerException whose message is "field".
	 */
	private FieldReference field = null;
	
	/**
	 * The format options that are used during export e.g. "mol:noH,2d,noR"
	 */
	private String options = null;
	
	/**
	 * Creates an instance representing the format of the given field with the given options
	 * @param field
	 * @param options
	 */
	public FieldFormat(FieldReference field, String options) {
		this.field = Preconditions.checkNotNull(field,"field");
		// Not validated; null is accepted.
		this.options = options;
	}
	
	private FieldFormat() {
		//jaxb
	}
	
	public FieldReference getField() {
		return field;
	}
	
	/**
	 * 
	 * @return The format options that are used during export e.g. "mol:noH,2d,noR"
	 */
	public String getOptions() {
		return this.options;
	}

}
