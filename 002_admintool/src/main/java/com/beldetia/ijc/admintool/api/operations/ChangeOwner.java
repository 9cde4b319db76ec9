/*
 * Command-line operation that gives a set of schema items a new owner by deleting each item and
 * adding back a copy that differs only in its owner. The nested Factory declares the -sid, -iid
 * and -o options and copies parsed values into a new ChangeOwner through the setters;
 * renderCommandLine writes the same options back out. execute validates the settings, loads the
 * items and the target user through IjsManager and IjsModel, and logs a listing of the changed
 * items. It writes to the model only when isApply is true.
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
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Class for changing multiple schema items' owner.
 */
public final class ChangeOwner extends StorageOperation<Void> {
    
    public static final class Factory extends StorageOperation.Factory<ChangeOwner> {
	@Override
	public String getOperationName() {
	    return "changeOwner";
	}

	@Override
	public String getOperationHint() {
	    return "Changes owner of multiple objects in IJC schema items";
	}

	@Override
	protected void collectCliOptions(Options options) {
	    // OptionBuilder keeps its settings in static state that create consumes and resets, so
	    // each option's with-calls must be followed by its own create before the next option
	    // begins.
	    OptionBuilder.withArgName("id");
	    OptionBuilder.withDescription("IJC schema id");
	    OptionBuilder.hasArg();
	    OptionBuilder.withLongOpt("schema-id");
	    Option schemaId = OptionBuilder.create("sid");
	    options.addOption(schemaId);
	    
	    OptionBuilder.withArgName("id");
	    OptionBuilder.withDescription("IJC items id");
	    OptionBuilder.hasArg();
	    OptionBuilder.withLongOpt("item-id");
	    Option itemId = OptionBuilder.create("iid");
	    options.addOption(itemId);
	    
	    OptionBuilder.withArgName("owner");
	    OptionBuilder.withDescription("New IJC item owner");
	    OptionBuilder.hasArg();
	    OptionBuilder.withLongOpt("owner");
	    Option user = OptionBuilder.create("o");
	    options.addOption(user);
	}

	@Override
	public ChangeOwner getOperation() {
	    return new ChangeOwner(this);
	}

	@Override
	protected void setUpOperation(CommandLine cl, ChangeOwner op) {
	    // Options are tested by short name and read by long name; commons-cli resolves both names
	    // to the same option.
	    if (cl.hasOption("sid")) {
		op.setSchemaId(cl.getOptionValue("schema-id"));
	    }

	    if (cl.hasOption("iid")) {
		// Item ids arrive comma-separated: "a,b,a" becomes {a, b, a}, which setItemIds reduces to
		// [a, b].
		op.setItemIds(cl.getOptionValue("item-id").split(","));
	    }
	    
	    if (cl.hasOption("o")) {
		op.setNewOwner(cl.getOptionValue("owner"));
	    }
	}
    }

    /**
     * All three settings stay null until set, and execute stops with an OperationException if any
     * of them is null or empty.
     */
    private String schemaId = null;
    private ImmutableList<String> itemIds = null;
    private String newOwner = null;

    private ChangeOwner(StorageOperation.Factory<ChangeOwner> factory) {
	super(factory);
    }
    
    public String getSchemaId() {
	return schemaId;
    }

    public void setSchemaId(String schemaId) {
	this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
    }

    public ImmutableList<String> getItemIds() {
	return itemIds;
    }

    public void setItemIds(String... itemIds) {
	Preconditions.checkNotNull(itemIds, "itemIds");
	// The linked hash set drops duplicates while keeping first-seen order.
	this.itemIds = ImmutableList.copyOf(
		Sets.newLinkedHashSet(Arrays.asList(itemIds)));
    }

    public String getNewOwner() {
	return newOwner;
    }

    public void setNewOwner(String username) {
	this.newOwner = Preconditions.checkNotNull(username, "username");
    }

    /**
     * Appends this operation's options to sb, adding a separating space only when sb already has
     * content. Example: schema S, items [a, b] and owner bob on an empty builder give "-sid S -iid
     * a,b -o bob"; unset or empty values are left out.
     */
    @Override
    protected void renderCommandLine(StringBuilder sb)
	    throws OperationException {

	if (!Strings.isNullOrEmpty(schemaId)) {
	    if (sb.length() > 0) {
		sb.append(" ");
	    }
	    sb.append("-sid ");
	    sb.append(this.schemaId);
	}
	
	if (itemIds != null && !itemIds.isEmpty()) {
	    if (sb.length() > 0) {
		sb.append(" ");
	    }
	    sb.append("-iid ");
	    for (int i = 0; i < itemIds.size(); i++) {
		if (i > 0) {
		    sb.append(',');
		}
		sb.append(itemIds.get(i));
	    }
	}
	
	if (!Strings.isNullOrEmpty(newOwner)) {
	    if (sb.length() > 0) {
		sb.append(" ");
	    }
	    sb.append("-o ");
	    sb.append(newOwner);
	}
    }

    @Override
    protected Void execute(final OperationLogger opl) throws OperationException {
	// The checks run in this order, and each throws OperationException before any connection is
	// made.
	final String connectionUri = this.getSource();
	if (Strings.isNullOrEmpty(connectionUri)) {
	    throw new OperationException("No 'source' database connection set.");
	}
	
	if (Strings.isNullOrEmpty(schemaId)) {
	    throw new OperationException("No IJC schema ID specified.");
	}
	
	if (itemIds == null || itemIds.isEmpty()) {
	    throw new OperationException("No IJC item IDs specified.");
	}
	
	if (Strings.isNullOrEmpty(newOwner)) {
	    throw new OperationException("No name for the new IJC User specified.");
	}

        opl.log("Changing owner in schema with ID \"" + this.schemaId + "\"");
        opl.log("of total " + this.itemIds.size() + " items to user \"" + this.newOwner + "\"");
	opl.progress("Change owner operation");
	opl.log("Changes will " + (this.isApply() ? "" : "not ") + "be applied.");
        
        try {
            
            opl.log("Connecting to database...");
            IjsManager manager = IjsManager.forUri(connectionUri, this.getSourceUsr(), this.getSourcePwd());
            
            Optional<IjsModel> optional = manager.getSchemaModel();
            if (!optional.isPresent()) {
                throw new OperationException("There is no IJC schema in the database");
            }
            opl.log("Database connection ready!");
	    
	    opl.progress("Getting model");
            IjsModel model = optional.get();

            // source schema
	    opl.progress("Loading items and users...");
            opl.log("Loading schema items and users...");
            
            // Copies itemIds into an array for IjsItemsFilter.multipleItems, which selects those
            // ids within the schema; the returned refs are resolved one by one below.
            String[] itemIdsArray = new String[itemIds.size()];
            for( int i = 0; i < itemIds.size(); i++){
                itemIdsArray[i] = itemIds.get(i);
            }
            // getting schema name - IJC schema entry more or less...
            Iterable<? extends IjsItemRef> itemRefs = model.findItems(IjsItemsFilter.multipleItems(this.schemaId, itemIdsArray));
            String schemaName = this.schemaId;
            // Looks up the item whose schema id and item id both equal the schema id to get a
            // display name; if there is none, the id itself is shown.
            Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(this.schemaId, this.schemaId));
            if (maybeSchema.isPresent()) {
                schemaName = maybeSchema.get().getName();
            }
            
            ImmutableList.Builder<IjsItem> b = ImmutableList.builder();
            
            for (IjsItemRef ref : itemRefs) {
                // Refs that do not resolve to an item are skipped, so items can hold fewer entries
                // than itemIds.
                Optional<IjsItem> maybeItem = model.findItem(ref);

                if (maybeItem.isPresent()) {
                    b.add(maybeItem.get());
                }
            }
            
            ImmutableList<IjsItem> items = b.build();

            opl.log("Schema items loaded!");
            
            // The new owner must exist as a user in the same schema; otherwise the operation stops
            // before anything is changed.
            Optional<IjsUser> optUser = model.findUser(IjsUserRef.get(this.schemaId, newOwner));
            if (!optUser.isPresent()) {
                throw new OperationException("No such a user: " + newOwner
                        + " found in schema: " + schemaId);
            }
            
            IjsUser newIjsUser = optUser.get();
            opl.log("Schema users loaded!");
            
            // start with some changing owner actions
            List<IjsItem> itemsToAdd = new ArrayList<>();
            List<IjsItem> itemsToDelete = new ArrayList<>();
            
            opl.progress("Changing owner of selected items");
            opl.progress("...to new user: " + this.newOwner);
            
	    // Each item is copied through the builder with only the owner replaced. Originals go to
	    // the delete list and copies to the add list, in the same order.
	    for (IjsItem it : items) {
		IjsItem newItem = IjsItem.builder().copyOf(it)
			.owner(newIjsUser.getUsername())
			.build();
		itemsToAdd.add(newItem);
		itemsToDelete.add(it);
	    }
            
            // This count comes from the requested ids, while the later "Changed owner" line counts
            // the items actually found.
            opl.log("Changing owner of total " + this.itemIds.size() + " items in schema \"" + schemaName + "\"");
            opl.log("----");
            // The sorted list replaces itemsToAdd, so the topological sort below starts from this
            // order.
            itemsToAdd = SortUtils.ITEM_SORTER.sortedCopy(itemsToAdd);
            for (IjsItem item : itemsToAdd) {
                String description = item.getDescription() == null ? "no description" : item.getDescription();
                // names and owners are cut or padded to 30 characters
                String name = item.getName().length() > 30
                        ? item.getName().substring(0, 30).concat("...")
                        : Strings.padEnd(item.getName(), 30, ' ');
                // Example: a 35-character username is shown as its first 30 characters plus "..."
                // (33 characters), and a 10-character one is padded with spaces to 30.
                String owner = item.getOwner().getUsername().length() > 30
                        ? item.getOwner().getUsername().substring(0, 30).concat("...")
                        : Strings.padEnd(item.getOwner().getUsername(), 30, ' ');
                opl.log("Item type: " + item.getCategory() + " \tItem name: " + name + " \tItem owner: " + owner
                        + " \titemID: " + item.getItemId() + " \twith description: " + description);
            }
            opl.log("----");
            
            opl.log("Changed owner of total " + itemsToAdd.size() + " items.");
            opl.log("Changes were " + (this.isApply() ? "" : "not ") + "applied!");
            opl.log(" \n");
            
            // topologically sorted delete, then add
            if (this.isApply()) {
                // Reached only with apply set; otherwise the run only reads and logs.
                try {
                    // Deletes and adds are both ordered by Clone.topoSortByParentChild, with its
                    // boolean argument set differently for the two lists. Each item is then
                    // removed or added in its own single-element list.
                    List<IjsItem> sortedItemsToDelete = Clone.topoSortByParentChild(itemsToDelete, true);
                    List<IjsItem> sortedItemsToAdd = Clone.topoSortByParentChild(itemsToAdd, false);
                    
                    // Work units count one report before each loop, two per item and one final
                    // report. Example: 3 items to delete and 3 to add give 3*2 + 3*2 + 2 = 14, and
                    // the 15 progress calls report 0 through 14, ending at 14 of 14.
                    int totalWorkUnits = (sortedItemsToDelete.size() * 2) + (sortedItemsToAdd.size() * 2) + 2;
                    int workUnitsDone = 0;

                    // deleting source items:
                    opl.progress("Deleting items from old user", workUnitsDone++, totalWorkUnits);
                    for (IjsItem itemToDel : sortedItemsToDelete) {
                        opl.progress("Deleting items from old user", workUnitsDone++, totalWorkUnits);
                        List <IjsItem> itemToDelCol = new ArrayList<>();
                        itemToDelCol.add(itemToDel);
                        // Each removeItems call carries one item, so items processed before a
                        // failing call stay removed.
                        model.removeItems(itemToDelCol);
                        opl.progress("Deleting items from old user", workUnitsDone++, totalWorkUnits);
                    }
                    
                    // adding items with the new owner:
                    opl.progress("Adding items to new user", workUnitsDone++, totalWorkUnits);
                    for (IjsItem itemToAdd : sortedItemsToAdd) {
                        opl.progress("Adding items to new user", workUnitsDone++, totalWorkUnits);
                        List <IjsItem> itemToAddCol = new ArrayList<>();
                        itemToAddCol.add(itemToAdd);
                        model.addItems(itemToAddCol);
                        opl.progress("Adding items to new user", workUnitsDone++, totalWorkUnits);
                    }
                    opl.progress("Items added", workUnitsDone++, totalWorkUnits);
                    
                } catch (Exception e) {
                    // Any exception from sorting, removing or adding, including an
                    // OperationException, is wrapped in a new OperationException with this
                    // message.
                    throw new OperationException("Can't delete selected schema(s)", e);
                }
            }

	    opl.progress("Done");
        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't change owner of specified items.", ioe);
        }

	// The result type is Void, so null is the only possible result.
	return null;
    }
}
