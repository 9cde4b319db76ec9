package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

/**
 * Inventory filtering tool, filter instances should be fixed, immutable.
 */
public abstract class IjsInventoryFilter {

    /** Produces a verifier that accepts nothing. */
    public static IjsInventoryFilter none() {
        return new IjsInventoryFilter() {
            @Override
            public boolean accept(IjsInventoryItemRef itemRef) {
                return false;
            }
        };
    }

    /**
     * Produces a verifier logically ORing given filters. If the list is empty,
     * accepts everything.
     *
     * @return a filter that accepts any of the given filters
     */
    public static IjsInventoryFilter any(IjsInventoryFilter... filters) {
        return any(Arrays.asList(filters));
    }

    public static IjsInventoryFilter any(Iterable<? extends IjsInventoryFilter> filters) {
        // The copy fixes the filter set, so later changes to the argument do not affect the
        // result. Equal filters collapse into one, and null elements throw.
        final Set<IjsInventoryFilter> _filters = ImmutableSet.copyOf(filters);

        // Check if all are SingleSchemaFilters for the same schema:
        boolean allSsf = true;
        Set<String> schemaIds = Sets.newHashSet();
        for (IjsInventoryFilter f : _filters) {
            if (f instanceof SingleSchemaFilter) {
                final String sid = ((SingleSchemaFilter) f).getSchemaId();
                schemaIds.add(sid);
            } else {
                allSsf = false;
            }
        }
        // The result stays a SingleSchemaFilter only when every input is one for the same schema,
        // which lets all() merge it later. An empty input goes to the generic branch.
        if (allSsf && schemaIds.size() == 1) { // use the schema filter
            // The set has exactly one element here, so getLast returns that schema id.
            return new SingleSchemaFilter(Iterables.getLast(schemaIds)) {
                @Override
                protected boolean acceptInventory(IjsInventoryItemRef itemRef) {
                    // The outer accept() has already checked the schema. Each inner filter still
                    // applies its own checks.
                    for (IjsInventoryFilter f : _filters) {
                        if (f.accept(itemRef)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        } else { // use generic union filter
            return new IjsInventoryFilter() {
                @Override
                public boolean accept(IjsInventoryItemRef itemRef) {
                    for (IjsInventoryFilter f : _filters) {
                        if (f.accept(itemRef)) {
                            return true;
                        }
                    }
                    // No filters means accept everything, as documented. Otherwise, no match means
                    // reject.
                    return _filters.isEmpty(); // undefined union
                }
            };
        }
    }

    /**
     * Produces a verifier logically ANDing given filters. If the list is empty,
     * accepts everything.
     */
    public static IjsInventoryFilter all(IjsInventoryFilter... filters) {
        return all(Arrays.asList(filters));
    }

    public static IjsInventoryFilter all(Iterable<? extends IjsInventoryFilter> filters) {
        final Set<IjsInventoryFilter> _filters = ImmutableSet.copyOf(filters);

        // Find schemas:
        Set<String> schemaIds = Sets.newHashSet();
        for (IjsInventoryFilter f : _filters) {
            if (f instanceof SingleSchemaFilter) {
                final String sid = ((SingleSchemaFilter) f).getSchemaId();
                schemaIds.add(sid);
            }
        }

        // This also covers an empty input, where the loop never runs and every item is accepted.
        if (schemaIds.isEmpty()) { // no intersection required
            return new IjsInventoryFilter() {
                @Override
                public boolean accept(IjsInventoryItemRef itemRef) {
                    for (IjsInventoryFilter f : _filters) {
                        if (!f.accept(itemRef)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        } else { // create a SingleSchemaFilter
            // A non-empty schemaIds set implies at least one filter.
            assert !_filters.isEmpty() : "There is always at least one filter there.";
            // ANDing filters for two schemas, for example "a" and "b", could never match, so this
            // throws IllegalArgumentException.
            Preconditions.checkArgument(schemaIds.size() == 1, "Won't create empty intersection filter, schemaIds: %s", schemaIds);

            // Generic filters in the set are ANDed inside one schema scope, so the result is still
            // single-schema.
            return new SingleSchemaFilter(Iterables.getLast(schemaIds)) {
                @Override
                protected boolean acceptInventory(IjsInventoryItemRef itemRef) {
                    for (IjsInventoryFilter f : _filters) {
                        if (!f.accept(itemRef)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    /**
     * Adapts a {@link IjsItemsFilter} to be able to filter
     * {@link IjsInventoryItem}-s.
     *
     * @param itemsFilter pre-instantiated and usually immutable
     * @return immutable {@link IjsInventoryFilter} instance
     */
    public static IjsInventoryFilter forSchemaItems(IjsItemsFilter itemsFilter) {
        // The schema scope is kept so that the adapted filter can still be merged by any() and
        // all().
        if (itemsFilter instanceof IjsItemsFilter.SingleSchemaFilter) {
            final IjsItemsFilter.SingleSchemaFilter ssf = (IjsItemsFilter.SingleSchemaFilter) itemsFilter;
            return new SingleSchemaFilter(ssf.getSchemaId()) {
                @Override
                protected boolean acceptInventory(IjsInventoryItemRef itemRef) {
                    return ssf.acceptRef(itemRef.getSchemaItem());
                }
            };
        } else {
            final IjsItemsFilter filter = itemsFilter;
            return new IjsInventoryFilter() {
                @Override
                public boolean accept(IjsInventoryItemRef itemRef) {
                    return filter.acceptRef(itemRef.getSchemaItem());
                }
            };
        }
    }

    /** Matches inventory items owned by username. */
    public static IjsInventoryFilter ownedBy(String username) {
        Preconditions.checkNotNull(username, "username");

        final String _username = username;
        return new IjsInventoryFilter() {
            @Override
            public boolean accept(IjsInventoryItemRef itemRef) {
                // Ownerless items never match, and usernames must be exactly equal.
                return itemRef.getOwner() != null && _username.equals(itemRef.getOwner().getUsername());
            }
        };
    }

    /** Matches content types. */
    public static IjsInventoryFilter withType(String contentType) {
        Preconditions.checkNotNull(contentType, "contentType");

        final String _contentType = contentType;
        return new IjsInventoryFilter() {
            @Override
            public boolean accept(IjsInventoryItemRef itemRef) {
                // The type must be exactly equal.
                return _contentType.equals(itemRef.getType());
            }
        };
    }

    /**
     * Builds a guava-friendly predicate for the filter.
     *
     * @param filter an inventory filter
     * @return the predicate calling {@link #accept(IjsInventoryItemRef)} on the instance
     */
    public static Predicate<IjsInventoryItem> predicate(final IjsInventoryFilter filter) {
        return new Predicate<IjsInventoryItem>() {
            @Override
            public boolean apply(IjsInventoryItem input) {
                // An IjsInventoryItem is an IjsInventoryItemRef, so it is passed on unchanged.
                return filter.accept(input);
            }
        };
    }

    public abstract boolean accept(IjsInventoryItemRef itemRef);

    protected IjsInventoryFilter() {
    }


    /**
     * Inventory filtering tool for a certain schema; items of other schemas
     * are rejected.
     */
    public abstract static class SingleSchemaFilter extends IjsInventoryFilter {
        private final String schemaId;

        /**
         * any() and all() read this value to decide whether the filters can be merged.
         */
        public final String getSchemaId() {
            return schemaId;
        }

        @Override
        public final boolean accept(IjsInventoryItemRef itemRef) {
            // acceptInventory() only ever sees items of this schema. accept() is final so
            // subclasses cannot skip the check.
            if (itemRef.getSchemaItem().getSchemaId().equals(schemaId)) {
                return acceptInventory(itemRef);
            } else {
                return false;
            }
        }

        /** The registered schemaId is a precondition. */
        protected abstract boolean acceptInventory(IjsInventoryItemRef itemRef);

        protected SingleSchemaFilter(String schemaId) {
            this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
        }
    }
}
