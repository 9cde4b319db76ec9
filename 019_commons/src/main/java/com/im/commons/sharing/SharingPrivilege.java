package com.im.commons.sharing;

/**
 * What a role may do with a shared item.
 */
public enum SharingPrivilege {
    /** See and use the item. */
    READ,
    /** Copy the item. */
    COPY
}
