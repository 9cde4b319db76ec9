package com.im.df.api.ddl;

/**
 * A rule hiding items from some users.
 */
public interface DFVisibilityRestriction extends DFItem {
}
