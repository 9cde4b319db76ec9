/*
 * Holds two shared orderings: ITEM_SORTER compares items by category, and USER_SORTER compares
 * users by username. In both, a null key sorts before any value, and non-null keys use String's
 * case-sensitive natural order.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.google.common.collect.Ordering;

/**
 * This is a utility class providing ordering rules for different
 * model element sorters.
 */
final class SortUtils {

//--------------------------------------------------------- Ctor

  private SortUtils() {
    // no-op
  }

//------------------------------------------------- Comparators

  public static final Ordering<IjsItem> ITEM_SORTER = new Ordering<IjsItem>() {
    @Override
    public int compare(IjsItem first, IjsItem second) {
      // Only the category is compared, so two items with the same category, or both with none,
      // compare as 0, whatever their ids.
      if (first.getCategory() == null && second.getCategory() == null) {
        return 0;
      }
      if (first.getCategory() == null) {
        return -1;
      }
      if (second.getCategory() == null) {
        return 1;
      }
      return first.getCategory().compareTo(second.getCategory());
    }
  };

  public static final Ordering<IjsUser> USER_SORTER = new Ordering<IjsUser>() {
    @Override
    public int compare(IjsUser first, IjsUser second) {
      // For example, the usernames null, "bob" and "Al" sort as null, "Al", "bob", because
      // uppercase letters come before lowercase in String.compareTo.
      if (first.getUsername() == null && second.getUsername() == null) {
        return 0;
      }
      if (first.getUsername() == null) {
        return -1;
      }
      if (second.getUsername() == null) {
        return 1;
      }
      return first.getUsername().compareTo(second.getUsername());
    }
  };

}
