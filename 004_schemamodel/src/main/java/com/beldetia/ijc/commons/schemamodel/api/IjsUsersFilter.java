/*
 * Composable predicates over users, used by the model to select users. Filters tied to one schema
 * extend the nested single-schema class, which checks the schema before delegating. The
 * combinators return such a filter whenever all parts agree on one schema, so a caller can test
 * for that type and search one schema's users instead of all. The predicate adapter lets any
 * filter drive Guava's Iterables.filter.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

public abstract class IjsUsersFilter {

  public static IjsUsersFilter none() {
    return new IjsUsersFilter() {

      @Override
      public boolean accept(IjsUser user) {
        return false;
      }
    };
  }

  public static IjsUsersFilter any(final IjsUsersFilter... filters) {
    // Copying into a set drops repeated instances; filters define no equals, so only the same
    // object counts as a repeat.
    final Set<IjsUsersFilter> _filters = ImmutableSet.copyOf(filters);
    // check if all filters have the same schema id, allocation intensive, but usually there'll be few filters... probably
    boolean allSsf = true;
    Set<String> schemaIds = Sets.newHashSet();
    for (IjsUsersFilter f : _filters) {
      if (f instanceof IjsUsersFilter.SingleSchemaFilter) {
        String sid = ((IjsUsersFilter.SingleSchemaFilter) f).getSchemaId();
        schemaIds.add(sid);
      } else {
        allSsf = false;
      }
    }
    // Example: any(sameSchema("a"), singleUser("a", "x")) gives a single-schema filter for "a";
    // adding schema "b" or an unscoped filter falls to the general branch, as does an empty
    // argument list, whose schema set stays empty.
    if (allSsf && schemaIds.size() == 1) {
      // we can use a single schema filter in this case
      return new IjsUsersFilter.SingleSchemaFilter(Iterables.getLast(schemaIds)) {

        @Override
        protected boolean acceptUser(IjsUser user) {
          for (IjsUsersFilter f : _filters)
            if (f.accept(user))
              return true;
          return false;
        }
      };
    } else {
      return new IjsUsersFilter() {

        @Override
        public boolean accept(IjsUser user) {
          for (IjsUsersFilter f : _filters)
            if (f.accept(user))
              return true;
          // with no filters at all, every user is accepted
          return _filters.isEmpty();
        }
      };
    }
  }

  public static IjsUsersFilter all(final IjsUsersFilter... filters) {
    final Set<IjsUsersFilter> _filters = ImmutableSet.copyOf(filters);
    // check the schemas, we might need to alter behavior
    Set<String> schemaIds = Sets.newHashSet();
    for (IjsUsersFilter f : _filters)
      if (f instanceof IjsUsersFilter.SingleSchemaFilter) {
        String sid = ((IjsUsersFilter.SingleSchemaFilter) f).getSchemaId();
        schemaIds.add(sid);
      }
    // No part is schema-scoped, so a plain conjunction is enough; with no filters the loop is
    // skipped and every user passes.
    if (schemaIds.isEmpty()) {
      return new IjsUsersFilter() {

        @Override
        public boolean accept(IjsUser user) {
          for (IjsUsersFilter f : _filters)
            if (!f.accept(user))
              return false;
          return true;
        }
      };
    } else {
      // there's something special about them having different schema ids
      // check if the intersection is empty or not
      assert !_filters.isEmpty() : "There is always at least one filter there.";
      // Two different schema ids can never both match, so such a conjunction is refused with
      // IllegalArgumentException instead of being built; unscoped parts mixed with one schema id
      // still yield a single-schema filter.
      Preconditions.checkArgument(schemaIds.size() == 1, "Won't create empty intersection filter, schemaIds: %s", schemaIds);
      return new SingleSchemaFilter(Iterables.getLast(schemaIds)) {

        @Override
        protected boolean acceptUser(IjsUser user) {
          for (IjsUsersFilter f : _filters)
            if (!f.accept(user))
              return false;
          return true;
        }
      };
    }
  }

  public static SingleSchemaFilter sameSchema(String schemaId) {
    Preconditions.checkNotNull(schemaId, "schemaId");
    return new SingleSchemaFilter(schemaId) {

      @Override
      public boolean acceptUser(IjsUser user) {
        return true;
      }
    };
  }

  public static SingleSchemaFilter singleUser(String schemaId, String username) {
    Preconditions.checkNotNull(schemaId, "schemaId");
    Preconditions.checkNotNull(username, "username");
    final String _username = username;
    return new SingleSchemaFilter(schemaId) {

      @Override
      public boolean acceptUser(IjsUser user) {
        return _username.equals(user.getUsername());
      }
    };
  }

  public static SingleSchemaFilter multipleUsers(String schemaId, String... usernames) {
    Preconditions.checkNotNull(schemaId, "schemaId");
    Preconditions.checkNotNull(usernames, "usernames");
    // An empty name list is rejected instead of producing a filter that matches nothing.
    Preconditions.checkArgument(usernames.length > 0, "usernames.length > 0");
    final Set<String> _usernames = ImmutableSet.copyOf(usernames);
    return new SingleSchemaFilter(schemaId) {

      @Override
      public boolean acceptUser(IjsUser user) {
        return _usernames.contains(user.getUsername());
      }
    };
  }

  /**
   * Wraps the filter without copying it; each apply call goes straight to accept.
   */
  public static Predicate<IjsUser> predicate(final IjsUsersFilter filter) {
    return new Predicate<IjsUser>() {

      @Override
      public boolean apply(IjsUser input) {
        return filter.accept(input);
      }
    };
  }

  public abstract boolean accept(IjsUser user);

  protected IjsUsersFilter() {
  }

  public abstract static class SingleSchemaFilter extends IjsUsersFilter {

    private final String schemaId;

    public final String getSchemaId() {
      return schemaId;
    }

    /**
     * Final so subclasses decide only within their own schema; users of other schemas are rejected
     * before acceptUser runs.
     */
    @Override
    public final boolean accept(IjsUser user) {
      if (user.getSchemaRef().getSchemaId().equals(schemaId))
        return acceptUser(user);
      else
        return false;
    }

    protected abstract boolean acceptUser(IjsUser user);

    protected SingleSchemaFilter(String schemaId) {
      this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
    }
  }
}
