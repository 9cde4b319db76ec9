/*
 * Deletes the listed schemas from the source database and logs a report of their items and users,
 * which is identical whether or not changes are applied. execute checks the inputs, loads the
 * schema model through IjsManager and then handles each schema ID in turn. Items and users are
 * removed only when apply is set: items in parent-child order in chunks of CHUNK_SIZE, then users.
 * The nested Factory creates instances and maps the command-line options onto them.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemsFilter;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUsersFilter;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Deletes one or more schemas from an IJC database.
 */
public final class Delete extends StorageOperation<Void> {

    public ImmutableList<String> getSchemaIds() {
        return schemaIds;
    }

    /**
     * Removes duplicates and keeps the first occurrence of each, so "b","a","b" becomes [b, a]. A
     * null array is rejected, but null or empty elements are kept.
     */
    public void setSchemaIds(final String... schemaIds) {
        Preconditions.checkNotNull(schemaIds, "schemaIds");
        this.schemaIds = ImmutableList.copyOf(Sets.newLinkedHashSet(Arrays.asList(schemaIds)));
    }

    @Override
    protected Void execute(final OperationLogger logger) throws OperationException {
        // Only the source and the schema IDs are checked here. User and password go to
        // IjsManager.forUri as they are, so they may be null.
        if (Strings.isNullOrEmpty(getSource())) {
            throw new OperationException("No 'source' database connection string.");
        }

        if (this.schemaIds == null || this.schemaIds.isEmpty()) {
            throw new OperationException("No IJC schema ID specified.");
        }

        logger.progress("Deleting IJC schema");

        logger.log("Trying to delete schema(s) with ID(s) \"" + schemaIds.toString() + "\"");
        logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied!");

        logger.progress("Connecting to database");
        final IjsModel model;
        try {
            logger.log("Connecting to database...");
            final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
            final Optional<IjsModel> maybeSrcModel = manager.getSchemaModel();
            if (!maybeSrcModel.isPresent()) {
                throw new OperationException("There is no IJC schema in the database");
            }
            model = maybeSrcModel.get();
            logger.log("Database connection ready!");
        } catch (final IjsStorageAccessException ioe) {
            throw new OperationException("Can't load the IJC schema", ioe);
        }

        logger.log("----");


        // The sorted copy replaces the field, so getSchemaIds and renderCommandLine return the
        // sorted order after a run.
        this.schemaIds = Ordering.from(String.CASE_INSENSITIVE_ORDER).immutableSortedCopy(this.schemaIds);
        for (final String sid : this.schemaIds) {
            // The counter restarts for every schema, so progress counts run per schema and not
            // across the whole operation.
            int workUnitsDone = 0;
            logger.progress("Looking for schema with ID \"" + sid + "\"");
            // Items and users are matched by schema ID through filters. The schema item itself,
            // referenced as (sid, sid), is looked up only to get a readable name for the log.
            Iterable<? extends IjsItem> items = model.findItems(IjsItemsFilter.sameSchema(sid));
            Iterable<? extends IjsUser> users = model.findUsers(IjsUsersFilter.sameSchema(sid));
            final Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(sid, sid));

            String schemaName = sid;
            if (maybeSchema.isPresent()) {// use the schema name in log messages when available
                schemaName = maybeSchema.get().getName();
            }

            // A schema counts as missing when it has no items. Its users are then neither listed
            // nor removed.
            if (Iterables.isEmpty(items)) {
                logger.log("Schema with id \"" + sid + "\" not found!");
                continue;
            }
            logger.log("Deleting schema \"" + schemaName + "\"...");

            logger.log("Following items were deleted:");
            // Sorting copies the items into a list, so counting, logging and the later removal all
            // see the same items in the same order.
            items = SortUtils.ITEM_SORTER.sortedCopy(items);
            for (final IjsItem item : items) {
                String description = item.getDescription() == null ? "no description" : item.getDescription();
                // Names longer than 30 characters are cut to 30 and get "...". Shorter names are
                // padded with spaces to 30 so the log columns line up.
                String name = (item.getName().length() > 30) ? item.getName().substring(0, 30).concat("...") : Strings.padEnd(item.getName(), 30, ' ');
                logger.log("Item type: " + item.getCategory() + " \tItem name: " + name + " \t" +
                           "itemID: " + item.getItemId() + " \twith description: " + description);
            }

            logger.log("Total " + Iterables.size(items) + " items were deleted.");
            logger.log("----");

            logger.log("Following users will be deleted:");
            users = SortUtils.USER_SORTER.sortedCopy(users);
            for (final IjsUser i : users) {
                logger.log("username: " + i.getUsername());
            }

            logger.log("----");

            logger.log("Total " + Iterables.size(users) + " users were deleted.");
            logger.log("Schema " + schemaName + " with id: " + sid + " was deleted!");
            logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
            logger.log(" \n");

            if (isApply()) {
                try {
                    // Items are put in parent-child order before partitioning, so each chunk is
                    // removed in that order.
                    final List<IjsItem> sortedItemsToDelete = Clone.topoSortByParentChild(Lists.newArrayList(items), true);
                    final List<List<IjsItem>> chunksToDelete = Lists.partition(sortedItemsToDelete, CHUNK_SIZE);
                    // There is one unit per chunk plus two for the start and the user step. For
                    // example, 25 items give chunks of 10, 10 and 5, so the total is 5. The
                    // counter then runs 0 at the start, 1 to 3 for the chunks, 4 for users and 5
                    // at the end.
                    final int totalWorkUnits = chunksToDelete.size() + 2;
                    logger.progress("Deleting schema: " + sid, workUnitsDone++, totalWorkUnits);
                    for (final List<IjsItem> chunk : chunksToDelete) {
                        model.removeItems(chunk);
                        logger.progress("Deleting schema: " + sid, workUnitsDone++, totalWorkUnits);
                    }

                    logger.progress("Deleting users", workUnitsDone++, totalWorkUnits);
                    model.removeUsers(users);
                    logger.progress("Schema " + sid + " deleted.", workUnitsDone++, totalWorkUnits);
                } catch (final Exception e) {
                    throw new OperationException("Can't delete selected schema(s)", e);
                }
            }
            logger.progress("Done");
        }
        return null;
    }

    @Override
    protected void renderCommandLine(final StringBuilder sb) throws OperationException {
        // Writes only the -sid option, with the IDs joined by commas. A space goes first only when
        // the builder already holds text. Nothing is written when there are no IDs.
        if (this.schemaIds != null && !this.schemaIds.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-").append("sid").append(" ");
            for (int i = 0; i < this.schemaIds.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(this.schemaIds.get(i));
            }
        }
    }

    /**
     * The constructor is private, so instances come only from Factory.getOperation.
     */
    private Delete(final StorageOperation.Factory<Delete> factory) {
        super(factory);
    }

    public static final class Factory extends StorageOperation.Factory<Delete> {

        @Override
        public String getOperationName() {
            return "delete";
        }

        @Override
        public String getOperationHint() {
            return "Deletes IJC schemas";
        }

        @Override
        protected void collectCliOptions(final Options options) {
            // The -sid option takes one argument, which holds a comma-separated list of IDs.
            OptionBuilder.withArgName("id");
            OptionBuilder.withDescription("IJC schema id");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("schema-id");
            final Option schemaId = OptionBuilder.create("sid");
            options.addOption(schemaId);

            // This option has only the long name "apply". setUpOperation below does not read it.
            OptionBuilder.withDescription("Apply changes to target DB, otherwise only print changes.");
            OptionBuilder.withLongOpt("apply");
            final Option apply = OptionBuilder.create();
            options.addOption(apply);
        }

        @Override
        public Delete getOperation() {
            return new Delete(this);
        }

        @Override
        protected void setUpOperation(final CommandLine cl, final Delete op) {
            // The option is checked by its short name and read by its long name. commons-cli maps
            // both names to the same Option. An empty value leaves schemaIds null, so execute
            // fails with "No IJC schema ID specified."
            if (cl.hasOption("sid")) {
                final String schemaIds = cl.getOptionValue("schema-id");
                if (!Strings.isNullOrEmpty(schemaIds)) {
                    op.setSchemaIds(schemaIds.split(","));
                }
            }
        }
    }

    private static final int CHUNK_SIZE = 10; // number of items removed per removeItems call

    /**
     * Stays null until setSchemaIds is called. execute rejects both null and empty lists.
     */
    private ImmutableList<String> schemaIds = null;
}
