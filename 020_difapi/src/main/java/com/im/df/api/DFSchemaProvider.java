/*
 * Gives access to one data source's DFSchema through a single getter.
 */
package com.im.df.api;

import com.im.df.api.ddl.DFSchema;

/**
 * Opens and holds the schema of one data source.
 */
public interface DFSchemaProvider {

    DFSchema getSchema();
}
