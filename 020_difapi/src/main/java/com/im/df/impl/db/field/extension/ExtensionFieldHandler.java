package com.im.df.impl.db.field.extension;

/**
 * Computes the values of extension fields. Handlers are registered in the default lookup and
 * named by their class in the field's configuration.
 */
public interface ExtensionFieldHandler {
}
