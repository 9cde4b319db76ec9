/*
 * Removes the editing locks of one or more IJC schemas in the source database, as set up by the
 * "unlock" command-line operation. The nested factory registers the required -sid option and
 * passes its comma-separated value to setSchemaIds. renderCommandLine writes those IDs back into
 * command-line form, and execute uses them. Execute checks the source connection and the IDs,
 * loads the schema model, and gathers the SCHEMA_EDITING_LOCK inventory items of each schema it
 * finds. It logs those locks and deletes them one at a time only when apply mode is on; otherwise
 * it just reports them.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryFilter;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemsFilter;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Remove all editing locks from a single IJC schema.
 *
 */
public final class Unlock extends StorageOperation<Void> {

    /**
     * Schema IDs to unlock. The field is null until setSchemaIds is called, and execute replaces
     * it with a case-insensitively sorted copy.
     */
    private ImmutableList<String> schemaIds = null;

    private Unlock(final StorageOperation.Factory<Unlock> factory) {
        super(factory);
    }

    public ImmutableList<String> getSchemaIds() {
        return schemaIds;
    }

    /**
     * Duplicates are dropped while keeping first-occurrence order, so ("B", "a", "B") stores [B,
     * a]. A null array is rejected, and the ImmutableList copy also fails on any null element.
     */
    public void setSchemaIds(final String... schemaIds) {
        Preconditions.checkNotNull(schemaIds, "schemaIds");
        this.schemaIds = ImmutableList.copyOf(Sets.newLinkedHashSet(Arrays.asList(schemaIds)));
    }

    @Override
    protected void renderCommandLine(final StringBuilder sb) throws OperationException {
        // Nothing is written when no IDs are set. Otherwise the IDs are joined with commas after a
        // separating space, so [B, a] appends "-sid B,a".
        if (schemaIds != null && !schemaIds.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-sid ");
            for (int i = 0; i < schemaIds.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(schemaIds.get(i));
            }
        }
    }

    @Override
    protected Void execute(final OperationLogger logger) throws OperationException {

        // Both preconditions are checked before any database connection is opened.
        if (Strings.isNullOrEmpty(getSource())) {
            throw new OperationException("No \'source\' database connection set.");
        }
        if (schemaIds == null || schemaIds.isEmpty()) {
            throw new OperationException("No IJC schema ID specified.");
        }

        logger.progress("Unlocking IJC schema");
        logger.log("Unlocking schema(s) with ID(s): " + schemaIds.toString());
        logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied.");

        //load schema
        final IjsModel model;
        try {
            logger.log("Connecting to database...");
            logger.progress("Loading schema model");
            // Connects with the source URI and credentials. A missing schema model and a storage
            // access error both end as an OperationException.
            final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
            final Optional<IjsModel> optional = manager.getSchemaModel();
            if (optional.isPresent()) {
                model = optional.get();
            } else {
                throw new OperationException("There is no IJC schema in the database");
            }
            logger.log("Database connection ready!");

        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't load IJC schema", ioe);
        }

        //get inventory objects
        final ImmutableList<IjsInventoryItem> locks;
        try {
            logger.log("----");
            logger.log("Loading schemas...");
            final ImmutableList.Builder<IjsInventoryItem> b = ImmutableList.builder();
            // Sorting overwrites the field, so locks are gathered and logged in case-insensitive
            // ID order; for example, [B, a] becomes [a, B].
            schemaIds = Ordering.from(String.CASE_INSENSITIVE_ORDER).immutableSortedCopy(schemaIds);
            for (final String sid : schemaIds) {
                logger.progress("Loading schema with ID: " + sid);
                // The schema is looked up by passing its ID as both arguments of the item
                // reference. An ID that is not found is only logged and skipped, so unknown IDs do
                // not fail the operation.
                final Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(sid, sid));
                String schemaName = sid;
                if (maybeSchema.isPresent()) {
                    final IjsItem schema = maybeSchema.get();
                    schemaName = schema.getName();
                    logger.log("Schema: " + schemaName + " with id: " + sid + " was found.");
                    // Selects inventory items that belong to items of this schema and also have
                    // the type SCHEMA_EDITING_LOCK.
                    final Iterable<? extends IjsInventoryItem> items = model.findInventoryItems(IjsInventoryFilter.all(
                            IjsInventoryFilter.forSchemaItems(IjsItemsFilter.sameSchema(sid)),
                            IjsInventoryFilter.withType("SCHEMA_EDITING_LOCK")));
                    b.addAll(items);
                    // Iterables.size walks the returned iterable again after addAll has already
                    // gone through it.
                    logger.log("Total " + Iterables.size(items) + " locks found in schema " + schemaName);
                } else {
                    logger.log("No schema with ID: " + sid + " found! -> ignoring");
                }
            }
            locks = b.build();
            logger.log("----");
        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't load IJC schema inventory", ioe);
        }

        logger.progress("Printing schema locks");
        //Print locks
        for (final IjsInventoryItem item : locks) {
            logger.log("Schema ID: " + item.getSchemaItem().getSchemaId()
                    + "\t"
                    + "Lock type: " + item.getType()
                    + "\t"
                    + "Lock ID: " + item.getSchemaItem().getItemId()
                    + "\t"
                    + "Lock owner: " + item.getOwner().getUsername()
            );
        }
        logger.log("----");
        logger.log("Total " + locks.size() + " locks deleted.");
        logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
        logger.log(" \n");

        // setUp work units
        if (isApply()) {
            // Each lock is removed through its own one-element list. An exception from any removal
            // stops the loop at that lock and is wrapped in an OperationException.
            final ArrayList<IjsInventoryItem> toDelete = Lists.newArrayList(locks);
            int totalWorkUnits = toDelete.size() * 2;
            int workUnitsDone = 0;
            try {
                logger.progress("Deleting locks", workUnitsDone++, totalWorkUnits);
                for (final IjsInventoryItem ijsInventoryItem : toDelete) {
                    logger.progress("Deleting locks", workUnitsDone++, totalWorkUnits);
                    final List<IjsInventoryItem> itemToDel = new ArrayList<IjsInventoryItem>();
                    itemToDel.add(ijsInventoryItem);
                    model.removeInventoryItems(itemToDel);
                    logger.progress("Deleting locks", workUnitsDone++, totalWorkUnits);
                }

            } catch (Exception e) {
                throw new OperationException("Can't delete locks in this schema", e);
            }
        }

        logger.progress("Done");
        // The operation produces no result value, hence Void and null.
        return null;
    }

    public static final class Factory extends StorageOperation.Factory<Unlock> {

        public Factory() {
            super();
        }

        @Override
        public String getOperationName() {
            return "unlock";
        }

        @Override
        public String getOperationHint() {
            return "Removes all editing locks on a single IJC schema";
        }

        @Override
        protected void collectCliOptions(final Options options) {
            // OptionBuilder keeps static state between calls, so these settings must directly
            // precede create("sid"), which builds the option and resets the builder. isRequired
            // makes the parser reject any command line without -sid/--schema-id.
            OptionBuilder.withArgName("id");
            OptionBuilder.withDescription("IJC schema id");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("schema-id");
            OptionBuilder.isRequired();
            final Option schemaId = OptionBuilder.create("sid");
            options.addOption(schemaId);
        }

        @Override
        public Unlock getOperation() {
            return new Unlock(this);
        }

        @Override
        protected void setUpOperation(final CommandLine cl, final Unlock op) {
            // The short and long names refer to the same option, so presence is checked with "sid"
            // and the value is read with "schema-id". A value of "a,b" becomes setSchemaIds("a",
            // "b"); an empty value leaves the IDs unset, so execute later fails.
            if (cl.hasOption("sid")) {
                final String schemaIds = cl.getOptionValue("schema-id");
                if (!Strings.isNullOrEmpty(schemaIds)) {
                    op.setSchemaIds(schemaIds.split(","));
                }
            }
        }
    }

}
