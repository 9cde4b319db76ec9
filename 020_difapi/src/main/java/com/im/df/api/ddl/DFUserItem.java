package com.im.df.api.ddl;

/**
 * An item that belongs to a user: list, query, view, export template, script.
 */
public interface DFUserItem extends DFItem {
}
