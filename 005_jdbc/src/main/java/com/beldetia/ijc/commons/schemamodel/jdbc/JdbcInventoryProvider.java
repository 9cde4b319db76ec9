/*
 * Serves inventory items from two stores, split by item type. Items of type SECURITY_CONFIGURATION
 * go to a SecurityInventoryProvider and all other items go to a UserInventoryProvider; both are
 * built over the same template, SQL templates and schema. Loading merges both results into one
 * set, with security items first. Saving and deleting split the incoming lists by the same type
 * rule and call the security provider before the user provider.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

final class JdbcInventoryProvider implements IjsInventoryProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JdbcInventoryProvider.class.getName());
    /**
     * These are the types routed to the security provider. An item whose type is null, or any
     * other value, goes to the user provider.
     */
    private static final ImmutableSet<String> SECURITY_TYPES = ImmutableSet.of(
        "SECURITY_CONFIGURATION");

    private final SecurityInventoryProvider security;
    private final UserInventoryProvider user;

    public JdbcInventoryProvider(
            final JdbcTemplate jdbcTemplate,
            final SimpleSqlTemplates sqlt,
            final String databaseSchema) {
        security = new SecurityInventoryProvider(jdbcTemplate, sqlt, databaseSchema);
        user = new UserInventoryProvider(jdbcTemplate, sqlt, databaseSchema);
    }

    @Override
    public Iterable<? extends IjsInventoryItem> loadInventory(final Constraint c) throws IjsStorageAccessException {
        // An ImmutableSet keeps first-seen order and drops items equal to one already added, so an
        // item returned by both stores appears only once.
        final ImmutableSet.Builder<IjsInventoryItem> builder = ImmutableSet.builder();
        builder.addAll(security.loadInventory(c));
        builder.addAll(user.loadInventory(c));
        return builder.build();
    }

    @Override
    public void saveInventory(
            final List<? extends IjsInventoryItem> inserts,
            final List<? extends IjsInventoryItem> updates) throws IjsStorageAccessException {
        // INSERT
        final ImmutableList.Builder<IjsInventoryItem> securityInserts = ImmutableList.builder();
        final ImmutableList.Builder<IjsInventoryItem> userInserts     = ImmutableList.builder();
        // Each item goes into exactly one of the two lists, and input order is kept within each
        // list.
        for (final IjsInventoryItem i : inserts) {
            if (SECURITY_TYPES.contains(i.getType())) {
                securityInserts.add(i);
            } else {
                userInserts.add(i);
            }
        }
        // UPDATE
        final ImmutableList.Builder<IjsInventoryItem> securityUpdates = ImmutableList.builder();
        final ImmutableList.Builder<IjsInventoryItem> userUpdates     = ImmutableList.builder();
        for (final IjsInventoryItem i : updates) {
            if (SECURITY_TYPES.contains(i.getType())) {
                securityUpdates.add(i);
            } else {
                userUpdates.add(i);
            }
        }
        // EXECUTE
        security.saveInventory(securityInserts.build(), securityUpdates.build());
        user.saveInventory(userInserts.build(), userUpdates.build());
    }

    @Override
    public void deleteInventory(final List<? extends IjsInventoryItemRef> deletes) throws IjsStorageAccessException {
        final ImmutableList.Builder<IjsInventoryItemRef> securityDeletes = ImmutableList.builder();
        final ImmutableList.Builder<IjsInventoryItemRef> userDeletes     = ImmutableList.builder();
        // Refs are split by the same type rule as saves, so each delete reaches the store that
        // saved the item.
        for (final IjsInventoryItemRef i : deletes) {
            if (SECURITY_TYPES.contains(i.getType())) {
                securityDeletes.add(i);
            } else {
                userDeletes.add(i);
            }
        }
        security.deleteInventory(securityDeletes.build());
        user.deleteInventory(userDeletes.build());
    }
}
