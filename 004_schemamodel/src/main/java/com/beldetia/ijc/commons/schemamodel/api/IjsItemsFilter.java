package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

/**
 * Filters decide in two steps: acceptRef answers from a reference alone and returns null when
 * undecided, while accept decides on the loaded item. The combinators below keep this three-valued
 * answer.
 */
public abstract class IjsItemsFilter {

    /**
     * @return A filter which never accepts any items or references.
     */
    public static IjsItemsFilter none() {
        // Both methods decide false, so a reference is never left undecided and the item is never
        // needed.
        return new IjsItemsFilter() {

            @Override
            public Boolean acceptRef(IjsItemRef ref) {
                return false;
            }

            @Override
            public boolean accept(IjsItem item) {
                return false;
            }
        };
    }

    /**
     * Same as #any(java.lang.Iterable).
     *
     * @param filters
     */
    public static IjsItemsFilter any(IjsItemsFilter... filters) {
        return any(Arrays.asList(filters));
    }

    /**
     * Creates a new filter which accepts items and references which are
     * accepted by any of the given filters.
     * <p/>
     * If filters list is empty, it accepts everything.
     * <p/>
     * @param filters List of possible filters for the new filter
     *
     * @return A filter which accepts items and references which are accepted by
     * any of the given filters
     *
     * @see #all(java.lang.Iterable)
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    public static IjsItemsFilter any(
            final Iterable<? extends IjsItemsFilter> filters) {
        // Snapshot of the given filters. Duplicates collapse, and a null element throws
        // NullPointerException.
        final Set<IjsItemsFilter> _filters = ImmutableSet.copyOf(filters);

        boolean allSsf = true;
        final Set<String> schemaIds = Sets.newHashSet();
        for (final IjsItemsFilter f : _filters) {
            if (f instanceof SingleSchemaFilter) {
                final String sid = ((SingleSchemaFilter) f).getSchemaId();
                schemaIds.add(sid);
            } else {
                allSsf = false;
            }
        }

        // The union is again a SingleSchemaFilter only when every filter is one and all share one
        // schema, so references from other schemas are rejected at once. An empty list has no
        // schema ids and goes to the general branch.
        if (allSsf && schemaIds.size() == 1) {
            return new SingleSchemaFilter(Iterables.getLast(schemaIds)) {

                @Override
                protected Boolean acceptItemId(String itemId) {
                    // Union over item ids: a true returns at once, any undecided answer makes the
                    // result undecided, and only all-false gives false.
                    boolean undecided = false;
                    for (final IjsItemsFilter f : _filters) {
                        if (f instanceof SingleSchemaFilter) {
                            final Boolean accepted =
                                    ((SingleSchemaFilter) f).acceptItemId(itemId);
                            if (accepted == null) {
                                undecided = true;
                            } else if (accepted) {
                                return true;
                            }
                        } else {
                            undecided = true;
                        }
                    }
                    if (undecided) {
                        return null;
                    } else {
                        return false;
                    }
                }

                @Override
                protected boolean acceptItem(IjsItem item) {
                    // The schema has already matched in SingleSchemaFilter.accept, and each filter
                    // checks it again.
                    for (final IjsItemsFilter f : _filters) {
                        if (f.accept(item)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        } else {
            return new IjsItemsFilter() {

                @Override
                public Boolean acceptRef(IjsItemRef ref) {
                    // Three-valued union: true beats null, and null beats false.
                    boolean nulls = false;
                    for (final IjsItemsFilter f : _filters) {
                        final Boolean accepted = f.acceptRef(ref);
                        if (accepted == null) {
                            nulls = true;
                        } else if (accepted) {
                            return true;
                        }
                    }
                    if (nulls) {
                        return null;
                    } else {
                        // Reached with no true and no null. This is true only for an empty list,
                        // so any() of nothing accepts every reference.
                        return _filters.isEmpty();
                    }
                }

                @Override
                public boolean accept(IjsItem item) {
                    for (final IjsItemsFilter f : _filters) {
                        if (f.accept(item)) {
                            return true;
                        }
                    }
                    // An empty list accepts every item, as documented above.
                    return _filters.isEmpty();
                }
            };
        }
    }

    /**
     * @see #all(java.lang.Iterable)
     *
     * @param filters
     */
    public static IjsItemsFilter all(IjsItemsFilter... filters) {
        return all(Arrays.asList(filters));
    }

    /**
     * Creates a new filter which accepts items and references which are
     * accepted by all of the given filters.
     * <p/>
     * If filters list is empty, it accepts everything.
     * <p/>
     * @param filters List of necessary filters for the new filter
     *
     * @return A filter which accepts items and references which are accepted by
     * all of the given filters
     *
     * @see #any(java.lang.Iterable)
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    public static IjsItemsFilter all(
            final Iterable<? extends IjsItemsFilter> filters) {
        // Snapshot of the given filters. Duplicates collapse, and a null element throws
        // NullPointerException.
        final Set<IjsItemsFilter> _filters = ImmutableSet.copyOf(filters);

        final Set<String> schemaIds = Sets.newHashSet();
        for (final IjsItemsFilter f : _filters) {
            if (f instanceof SingleSchemaFilter) {
                final String sid =
                        ((SingleSchemaFilter) f).getSchemaId();
                schemaIds.add(sid);
            }
        }

        // Without a SingleSchemaFilter nothing narrows the schema, so the plain intersection is
        // built. An empty list lands here and accepts everything, because no filter can answer
        // false.
        if (schemaIds.isEmpty()) {
            // no single schema filters among the given ones
            return new IjsItemsFilter() {

                @Override
                public Boolean acceptRef(IjsItemRef ref) {
                    // Intersection: a false returns at once, and otherwise any undecided answer
                    // makes the whole undecided.
                    boolean nulls = false;
                    for (final IjsItemsFilter f : _filters) {
                        final Boolean accepted = f.acceptRef(ref);
                        if (accepted == null) {
                            nulls = true;
                        } else if (!accepted) {
                            return false;
                        }
                    }
                    if (nulls) {
                        return null;
                    } else {
                        return true;
                    }
                }

                @Override
                public boolean accept(IjsItem item) {
                    for (final IjsItemsFilter f : _filters) {
                        if (!f.accept(item)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        } else {
            // Each schema id came from a filter, so the list is not empty.
            assert !_filters.isEmpty() : "There is always at least one filter there.";
            // Filters of two different schemas could never both match, so this combination throws
            // IllegalArgumentException instead of yielding a filter that accepts nothing.
            Preconditions.checkArgument(schemaIds.size() == 1,
                    "Won't create empty intersection filter, schemaIds: %s", schemaIds);

            // The set holds exactly one id here, so getLast returns that id.
            return new SingleSchemaFilter(Iterables.getLast(schemaIds)) {

                @Override
                protected Boolean acceptItemId(String itemId) {
                    boolean undecided = false;
                    for (final IjsItemsFilter f : _filters) {
                        if (f instanceof SingleSchemaFilter) {
                            final Boolean accepted =
                                    ((SingleSchemaFilter) f).acceptItemId(itemId);
                            if (accepted == null) {
                                undecided = true;
                            } else if (!accepted) {
                                return false;
                            }
                        } else {
                            // Filters of other kinds cannot answer by item id, so their presence
                            // leaves the decision to acceptItem.
                            undecided = true;
                        }
                    }
                    if (undecided) {
                        return null;
                    } else {
                        return true;
                    }
                }

                @Override
                protected boolean acceptItem(IjsItem item) {
                    // Every filter, including those not bound to a schema, must accept the loaded
                    // item.
                    for (final IjsItemsFilter f : _filters) {
                        if (!f.accept(item)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    /**
     * @param schemaId
     *
     * @return A filter which accepts only items created for schema of the given
     * ID
     */
    public static SingleSchemaFilter sameSchema(final String schemaId) {
        Preconditions.checkNotNull(schemaId, "schemaId");

        // Once the schema matches, every id and every item is accepted.
        return new SingleSchemaFilter(schemaId) {

            @Override
            protected Boolean acceptItemId(String itemId) {
                return true;
            }

            @Override
            protected boolean acceptItem(IjsItem item) {
                return true;
            }
        };
    }

    /**
     * @param schemaId
     * @param itemId
     *
     * @return A filter which accepts schema which has the given schemaId and
     * item which has the given itemId
     */
    public static SingleSchemaFilter singleItem(final String schemaId,
            final String itemId) {
        Preconditions.checkNotNull(schemaId, "schemaId");
        Preconditions.checkNotNull(itemId, "itemId");

        final String _itemId = itemId;

        return new SingleSchemaFilter(schemaId) {

            @Override
            protected Boolean acceptItemId(String itemId) {
                // Exact, case-sensitive match that is always decided and never null.
                return _itemId.equals(itemId);
            }

            @Override
            protected boolean acceptItem(IjsItem item) {
                return acceptItemId(item.getItemId());
            }
        };
    }

    /**
     * @param schemaId
     * @param itemIds
     *
     * @return A filter which accepts schema which has the given schemaId and
     * items which have one of the given itemIds
     */
    public static SingleSchemaFilter multipleItems(final String schemaId,
            final String... itemIds) {
        Preconditions.checkNotNull(schemaId, "schemaId");
        Preconditions.checkNotNull(itemIds, "itemIds");
        // At least one id is required, since an empty set would accept nothing.
        Preconditions.checkArgument(itemIds.length > 0, "itemIds.length > 0");

        // Duplicate ids collapse, and a null id throws NullPointerException.
        final Set<String> _itemIds = ImmutableSet.copyOf(itemIds);

        return new SingleSchemaFilter(schemaId) {

            @Override
            protected Boolean acceptItemId(String itemId) {
                return _itemIds.contains(itemId);
            }

            @Override
            protected boolean acceptItem(IjsItem item) {
                return acceptItemId(item.getItemId());
            }
        };
    }

    /**
     * @param authorityId
     * @param privilegeId
     *
     * @return A filter which accepts items which are visible for the given
     * authority using the given privilege
     */
    public static IjsItemsFilter visibleFor(final String authorityId,
            final String privilegeId) {
        Preconditions.checkNotNull(authorityId, "authorityId");
        Preconditions.checkNotNull(privilegeId, "privilegeId");

        final String _authorityId = authorityId;
        final String _privilegeId = privilegeId;

        return new IjsItemsFilter() {

            @Override
            public Boolean acceptRef(IjsItemRef ref) {
                // Privileges are known only from the loaded item, so a reference is never decided
                // here.
                return null;
            }

            @Override
            public boolean accept(IjsItem item) {
                // The item is accepted when any privilege granted to this authority has the given
                // id.
                for (final IjsItemPrivilege p
                        : item.getPrivileges(IjsAuthorityRef.get(_authorityId))) {
                    if (p.getPrivilegeId().equals(_privilegeId)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * @param username
     *
     * @return A filter which accepts items owned by the user identified by the
     * given username
     */
    public static IjsItemsFilter ownedBy(final String username) {
        Preconditions.checkNotNull(username, "username");

        final String _username = username;

        return new IjsItemsFilter() {

            @Override
            public Boolean acceptRef(IjsItemRef ref) {
                return null;
            }

            @Override
            public boolean accept(IjsItem item) {
                if (item.getOwner() == null) { // because global items are owned by null
                    return false;
                } else {
                    return item.getOwner().getUsername().equals(_username);
                }
            }
        };
    }

    /**
     * @param usernames
     *
     * @return A filter which accepts items which are owned by user identified
     * by any of the given username or no one (are global)
     */
    public static IjsItemsFilter globalOrOwnedBy(final Iterable<String> usernames) {
        Preconditions.checkNotNull(usernames, "usernames");

        // With no usernames, only global items are accepted.
        final Set<String> _usernames = ImmutableSet.copyOf(usernames);

        return new IjsItemsFilter() {

            @Override
            public Boolean acceptRef(IjsItemRef ref) {
                return null;
            }

            @Override
            public boolean accept(IjsItem item) {
                // Global items, owned by null, are always accepted.
                if (item.getOwner() == null) {
                    return true;
                } else {
                    return _usernames.contains(item.getOwner().getUsername());
                }
            }
        };
    }

    /**
     * @param filter
     *
     * @return Guava predicate representing the given filter
     */
    public static Predicate<IjsItem> predicate(final IjsItemsFilter filter) {
        return new Predicate<IjsItem>() {

            @Override
            public boolean apply(IjsItem input) {
                // The cheap reference check runs first, and the item itself is tested only when
                // that answer is undecided.
                final Boolean accepted = filter.acceptRef(input);
                if (accepted != null) {
                    return accepted;
                } else {
                    return filter.accept(input);
                }
            }
        };
    }

    // non-public constructor
    protected IjsItemsFilter() {
    }

    /**
     * Decides whether item reference is accepted by this filter.
     * <p/>
     * Unlike {@link #accept(IjsItem) accept(IjsItem)} it tries to
     * quickly decide based on {@link IjsItemRef reference} without fetching
     * actual item if possible.
     *
     * @param ref reference to test
     *
     * @return {@code true} if item is accepted, {@code false} if not accepted
     * and {@code null} if cannot decide just by item {@link IjsItemRef
     * reference}
     */
    // XXX Should the filter automatically narrow if {@code ref instanceof IjsItem}?
    public abstract Boolean acceptRef(IjsItemRef ref);

    /**
     * Decides whether item is accepted by this filter.
     *
     * @param item item to test
     *
     * @return {@code true} if item is accepted, {@code false} otherwise
     */
    public abstract boolean accept(IjsItem item);

    /**
     * Filter bound to one schema. Both methods reject anything from another schema before subclass
     * code runs, so subclasses decide only within that schema.
     */
    public abstract static class SingleSchemaFilter extends IjsItemsFilter {

        private final String schemaId;

        public final String getSchemaId() {
            return schemaId;
        }

        @Override
        public final Boolean acceptRef(IjsItemRef ref) {
            // A schema mismatch gives a definite false, which lets any() and all() decide without
            // loading the item.
            if (ref.getSchemaId().equals(schemaId)) {
                final Boolean accepted = acceptItemId(ref.getItemId());
                if (accepted != null) {
                    return accepted;
                } else {
                    return null;
                }
            } else {
                return false;
            }
        }

        @Override
        public final boolean accept(IjsItem item) {
            if (item.getSchemaId().equals(schemaId)) {
                return acceptItem(item);
            } else {
                return false;
            }
        }

        protected SingleSchemaFilter(String schemaId) {
            Preconditions.checkNotNull(schemaId, "schemaId");
            this.schemaId = schemaId;
        }

        /**
         * Decides by item id alone, returning null when the loaded item is needed.
         */
        protected abstract Boolean acceptItemId(String itemId);

        protected abstract boolean acceptItem(IjsItem item);
    }
}
