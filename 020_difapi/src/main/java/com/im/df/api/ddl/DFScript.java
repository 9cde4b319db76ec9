package com.im.df.api.ddl;

/**
 * A script stored in the schema or in a data tree.
 */
public interface DFScript extends DFUserItem {
}
