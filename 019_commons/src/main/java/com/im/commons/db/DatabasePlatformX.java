package com.im.commons.db;

/**
 * A platform that also builds the SQL of the program's own metadata tables.
 */
public interface DatabasePlatformX extends DatabasePlatform {
}
