/*
 * Implemented by the entity, field and data tree infos, giving them a common id and name.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A schema item as it is persisted: identified by its id and shown by its name.
 */
public interface ItemPersistentInfo {

    String getId();

    String getName();
}
