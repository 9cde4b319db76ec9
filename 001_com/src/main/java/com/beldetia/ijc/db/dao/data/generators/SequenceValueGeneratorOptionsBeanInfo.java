/*
 * Exposes sequenceName as the only bean property of SequenceValueGeneratorOptions, bound to its
 * getter and setter. If introspection fails, the stack trace is printed and the returned array
 * holds a null entry.
 */
package com.beldetia.ijc.db.dao.data.generators;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for SequenceValueGeneratorOptions.
 *
 */
public class SequenceValueGeneratorOptionsBeanInfo extends SimpleBeanInfo {

    private static PropertyDescriptor[] getPdescriptor(){

		PropertyDescriptor[] properties = new PropertyDescriptor[1];

		try {
			properties[0] = new PropertyDescriptor("sequenceName", SequenceValueGeneratorOptions.class, "getSequenceName", "setSequenceName");
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}

		return properties;
	}

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return getPdescriptor();
    }
}
