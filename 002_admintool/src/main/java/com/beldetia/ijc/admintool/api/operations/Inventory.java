/*
 * Command-line operation that lists the inventory items stored in the IJC schema of the source
 * database. Its Factory declares the CLI options and copies parsed values into the optional
 * schema, item, type and owner filter fields through the setters, and renderCommandLine turns the
 * same fields back into option text. execute opens the source storage, builds filters from
 * whichever fields are set, logs one line per matching item and returns the items as an immutable
 * list. The filter fields are read both in execute and inside the filter it creates, so they must
 * be set before execute runs.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryFilter;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemsFilter;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

public final class Inventory extends StorageOperation<List<? extends IjsInventoryItem>> {

    /**
     * Setters reject null, so a filter is unset only while its field keeps its initial null; an
     * empty string is accepted and treated like unset everywhere else.
     */
    public void setSchemaId(String schemaId) {
        this.schemaId = checkNotNull(schemaId, "schemaId");
    }

    public void setItemId(String itemId) {
        this.itemId = checkNotNull(itemId, "itemId");
    }

    public void setContentType(String contentType) {
        this.contentType = checkNotNull(contentType, "contentType");
    }
    
    public void setOwner(String owner) {
        this.owner = checkNotNull(owner, "owner");
    }


    @Override
    protected void renderCommandLine(StringBuilder sb) throws OperationException {
        if (!isNullOrEmpty(schemaId)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-sid ");
            sb.append(schemaId);
        }

        if (!isNullOrEmpty(itemId)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-iid ");
            sb.append(itemId);
        }

        if (!isNullOrEmpty(contentType)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-t ");
            sb.append(contentType);
        }

        if (!isNullOrEmpty(owner)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-o ");
            sb.append(owner);
        }
    }

    @Override
    protected List<? extends IjsInventoryItem> execute(final OperationLogger logger) throws OperationException {
        // The source connection string is required before any storage is opened; it comes from the
        // inherited StorageOperation state, together with the user and password used below.
        if (isNullOrEmpty(getSource())) {
            throw new OperationException("No 'source' database connection set.");
        }

        logger.progress("Fetching IJC schema inventory", 1, 4);
        final ImmutableList<IjsInventoryItem> items;

        try {
            // Storage access failures from here through the copy of the results are reported as
            // "Can't load IJC schemas".
            final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());

            final Optional<IjsModel> optional = manager.getSchemaModel();
            if (!optional.isPresent()) {
                throw new OperationException("There is no IJC schema in the database");
            }
            logger.progress("Getting model", 2, 4);
            final IjsModel model = optional.get();

            logger.progress("Loading inventory", 3, 4);
            final ImmutableList.Builder<IjsInventoryFilter> filters = ImmutableList.builder();
            // An item id narrows the search only together with a schema id: given alone it is
            // ignored, and with neither id no schema filter is added.
            if (!isNullOrEmpty(schemaId) && !isNullOrEmpty(itemId)) {
                filters.add(IjsInventoryFilter.forSchemaItems(
                    IjsItemsFilter.singleItem(schemaId, itemId)));
            } else if (!isNullOrEmpty(schemaId)){
                filters.add(IjsInventoryFilter.forSchemaItems(
                    IjsItemsFilter.sameSchema(schemaId)));
            }
            // This filter is always added and accepts every item when neither type nor owner is
            // set. With an owner set, items without an owner are rejected, and usernames are
            // compared with equals, so case matters.
            filters.add(new IjsInventoryFilter() {

                @Override
                public boolean accept(IjsInventoryItemRef ref) {
                    if (!isNullOrEmpty(contentType) && !contentType.equals(ref.getType())) {
                        return false;
                    }
                    if (!isNullOrEmpty(owner)
                            && (ref.getOwner() == null || !owner.equals(ref.getOwner().getUsername()))) {
                        return false;
                    }
                    return true;
                }
            });

            // The collected filters are combined through IjsInventoryFilter.all, and the result is
            // copied into an immutable list so it can be printed, counted and returned.
            final Iterable<? extends IjsInventoryItem> _items = model
                    .findInventoryItems(IjsInventoryFilter.all(filters.build()));
            items = ImmutableList.copyOf(_items);
        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't load IJC schemas", ioe);
        }

        logger.progress("Printing items", 3, 4);
        logger.log("----");
        // Each item prints as "schemaId:itemId<TAB>type; owner; description; mimetype; ", with the
        // text null for an item that has no owner.
        for (IjsInventoryItem item : items) {
            logger.log(item.getSchemaItem().getSchemaId() + ":" + item.getSchemaItem().getItemId() + "\t" +
                       item.getType() + "; " + (item.getOwner() == null ? "null" : item.getOwner().getUsername()) + "; " +
                       item.getDescription() + "; " + item.getMimetype() + "; ");
        }
        logger.log("----");
        logger.progress(items.size() + " item(s) fetched.", 4, 4);
        return items;
    }

    //--------------------------------------------------------------------------
    public static final class Factory extends StorageOperation.Factory<Inventory> {
        @Override
        public String getOperationName() {
            return "inventory";
        }

        @Override
        public String getOperationHint() {
            return "Shows IJC schema inventories";
        }

        @Override
        protected void collectCliOptions(final Options options) {
                OptionBuilder.withArgName("id");
                OptionBuilder.withDescription("IJC schema id");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("schema-id");
                final Option schemaId = OptionBuilder.create("sid");
                options.addOption(schemaId);
                
                OptionBuilder.withArgName("id");
                OptionBuilder.withDescription("IJC item id");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("item-id");
                final Option itemId = OptionBuilder.create("iid");
                options.addOption(itemId);
                
                OptionBuilder.withArgName("type");
                OptionBuilder.withDescription("IJC inventory item's type");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("content-type");
                final Option contentType = OptionBuilder.create("t");
                options.addOption(contentType);

                OptionBuilder.withArgName("name");
                OptionBuilder.withDescription("IJC inventory item's owner");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("owner");
                final Option owner = OptionBuilder.create("o");
                options.addOption(owner);
        }

        @Override
        public Inventory getOperation() {
            return new Inventory(this);
        }

        @Override
        protected void setUpOperation(CommandLine cl, Inventory op) {
            if (cl.hasOption("sid")) {
                op.setSchemaId(cl.getOptionValue("schema-id"));
            }
            if (cl.hasOption("iid")) {
                op.setItemId(cl.getOptionValue("item-id"));
            }
            if (cl.hasOption("t")) {
                op.setContentType(cl.getOptionValue("content-type"));
            }
            if (cl.hasOption("o")) {
                op.setOwner(cl.getOptionValue("owner"));
            }
        }
    }
    //-------------------------------------------------------------------------
    private String schemaId = null;
    private String itemId = null;
    private String contentType = null;
    private String owner = null;

    /**
     * Private so that instances come only from Factory.getOperation(), which passes the factory on
     * to StorageOperation.
     */
    private Inventory(StorageOperation.Factory<Inventory> factory) {
        super(factory);
    }
}
