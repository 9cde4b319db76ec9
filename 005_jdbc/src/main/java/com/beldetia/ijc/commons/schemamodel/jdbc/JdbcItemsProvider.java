/*
 * Presents global and custom items as one item store. Items in the SCHEMA, DATATREE, ENTITY or
 * RELATIONSHIP categories, and FIELD items with no owner, are saved through a GlobalItemsProvider;
 * every other item goes to a CustomItemsProvider. Loads merge both providers' results into an
 * ordered set with the global results first. Deletes pass the whole list to both providers, custom
 * first, and change detection asks the global provider before the custom one.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

final class JdbcItemsProvider implements IjsItemsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JdbcItemsProvider.class.getName());

    private static final ImmutableSet<String> GLOBAL_CATEGORIES
            = ImmutableSet.of("SCHEMA", "DATATREE", "ENTITY", "RELATIONSHIP");

    private final GlobalItemsProvider global;
    private final CustomItemsProvider custom;

    public JdbcItemsProvider(
            final JdbcTemplate jdbcTemplate,
            final SimpleSqlTemplates sqlt,
            final String databaseSchema) {
        global = new GlobalItemsProvider(jdbcTemplate, sqlt, databaseSchema);
        custom = new CustomItemsProvider(jdbcTemplate, sqlt, databaseSchema);
    }

    @Override
    public Iterable<? extends String> loadSchemaIds() {
        // The set keeps one copy of any schema id that both providers report, in first-seen order.
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        builder.addAll(global.loadSchemaIds());
        builder.addAll(custom.loadSchemaIds());
        return builder.build();
    }

    @Override
    public Iterable<? extends IjsItemRef> loadItemRefs(final Constraint c) {
        final ImmutableSet.Builder<IjsItemRef> builder = ImmutableSet.builder();
        builder.addAll(global.loadItemRefs(c));
        builder.addAll(custom.loadItemRefs(c));
        return builder.build();
    }

    @Override
    public Iterable<? extends IjsItem> loadItems(final Constraint c) {
        final ImmutableSet.Builder<IjsItem> builder = ImmutableSet.builder();
        builder.addAll(global.loadItems(c));
        builder.addAll(custom.loadItems(c));
        return builder.build();
    }

    @Override
    public void saveItems(final List<? extends IjsItem> inserts, final List<? extends IjsItem> updates) {
        final ImmutableList.Builder<IjsItem> globalInserts = ImmutableList.builder();
        final ImmutableList.Builder<IjsItem> customInserts = ImmutableList.builder();
        // isGlobal sends each item to exactly one provider, and input order is kept within each
        // list.
        for (final IjsItem i : inserts) {
            if (isGlobal(i)) {
                globalInserts.add(i);
            } else {
                customInserts.add(i);
            }
        }
        final ImmutableList.Builder<IjsItem> globalUpdates = ImmutableList.builder();
        final ImmutableList.Builder<IjsItem> customUpdates = ImmutableList.builder();
        for (final IjsItem i : updates) {
            if (isGlobal(i)) {
                globalUpdates.add(i);
            } else {
                customUpdates.add(i);
            }
        }
        // Global saves run before custom saves, and each provider gets a list even when that list
        // is empty.
        global.saveItems(globalInserts.build(), globalUpdates.build());
        custom.saveItems(customInserts.build(), customUpdates.build());
    }

    @Override
    public void deleteItems(final List<? extends IjsItemRef> deletes) {
        // Refs are not split here: each provider receives the full list, and the custom provider
        // deletes first.
        custom.deleteItems(deletes);
        global.deleteItems(deletes);
    }

    @Override
    public boolean detectChanges(final Constraint c) throws IjsStorageAccessException {
        // This short-circuits, so if the global provider reports a change, the custom provider is
        // not asked.
        return global.detectChanges(c) || custom.detectChanges(c);
    }

    private static boolean isGlobal(final IjsItem item) {
        if (GLOBAL_CATEGORIES.contains(item.getCategory())) {
            return true;
        }
        // For example, category FIELD with a null owner gives true, while FIELD with any owner
        // gives false, as does any other category not in the set, including null.
        if ("FIELD".equals(item.getCategory()) && item.getOwner() == null) {
            return true;
        }
        return false;
    }
}
