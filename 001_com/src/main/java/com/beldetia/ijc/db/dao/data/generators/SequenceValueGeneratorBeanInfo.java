package com.beldetia.ijc.db.dao.data.generators;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Exposes exactly one property, sequenceName. It is read-only: it is read through
 * SequenceValueGenerator.getSequenceName and has no write method.
 */
public class SequenceValueGeneratorBeanInfo extends SimpleBeanInfo {

	private static PropertyDescriptor[] getPdescriptor() {
		PropertyDescriptor[] properties = new PropertyDescriptor[1];

		try {
			properties[0] = new PropertyDescriptor(
					DFValueGenerator.Sequence.PROP_SEQUENCE_NAME,
					SequenceValueGenerator.class, "getSequenceName", null);
		} catch (IntrospectionException ex) {
			// If introspection fails, the array still has length one but holds a null entry.
			ex.printStackTrace();
		}

		return properties;
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		return getPdescriptor();
	}

}
