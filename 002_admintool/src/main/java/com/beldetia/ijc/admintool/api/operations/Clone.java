/*
 * Copies one schema within the same database under a new generated id and a new name, returning
 * that id. execute checks the parameters, loads the model through IjsManager, finds the source
 * schema item and builds the new schema item from it. It then copies every other item of the
 * source schema under the new schema id and collects one user entry per item owner, logging
 * everything it found. Only when isApply() is set does it write, in this order: the schema, then
 * the users, then the items sorted parent-first in chunks. The nested Factory declares the
 * command-line options and copies their values into the setters, and renderCommandLine writes the
 * same options back out.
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
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.openide.util.TopologicalSortException;
import org.openide.util.Utilities;

/**
 * Clone operation creates a clone of an existing schema and loads it into the database with a new schema ID.
 * This operation does not intend to clone schemas from one database to another.
 *
 * The apply method of this operation requires the following parameters to be set:
 * <pre>
 *   IjdbConfig    cfg    = ...
 *   OperationLogger logger = ...
 *   Clone  arch   = new Clone.Factory().getOperation();
 * 
 *   arch.setSource(cfg.getUri());
 *   arch.setSourceUsr(cfg.getUsr());
 *   arch.setSourcePwd(cfg.getPwd());
 *
 *   arch.setSchemaId("externalSchemaId");
 *   arch.setNewSchemaName("newSchemaName");
 *   arch.apply(logger);
 * </pre>
 * The schema id as a string value is used to identify the schema to clone. If the schemaId is valid the
 * apply method creates a new schema with a generated id and the name specified by the schemaName parameter,
 * and clones the items of the source schema into it.
 */
public final class Clone extends StorageOperation<String> {
  /**
   * Used only by topoSortByParentChild, to record a failed sort at INFO level.
   */
  private static final Logger LOG = Logger.getLogger(Clone.class.getName());

  /**
   * Number of items passed to each model.addItems call when saving, and so one progress step per
   * chunk.
   */
  private static final int CHUNK_SIZE = 10;

  private String schemaId = null;
  private String newSchemaName = null;

  private Clone(StorageOperation.Factory<Clone> factory) {
    super(factory);
  }
  
  /**
   * @return IJC schema id
   */
  public String getSchemaId() {
    return schemaId;
  }
    
  /**
   * Sets the id of the schema to clone. This parameter is required.
   *
   * @param schemaId the id of the schema to clone
   */
  public void setSchemaId(String schemaId) {
    this.schemaId = Preconditions.checkNotNull(schemaId,"schemaId");
  }
    
  /**
   * @return name for new IJC schema
   */
  public String getNewSchemaName() {
    return newSchemaName;
  }
    
  /**
   * Sets the name for the new, cloned IJC schema. This parameter is required.
   *
   * @param schemaName the name of the new schema
   */
  public void setNewSchemaName(String schemaName) {
    this.newSchemaName = Preconditions.checkNotNull(schemaName,"schemaName");
  }
  
  @Override
  protected String execute(OperationLogger logger) throws OperationException {
    // All three parameters are checked before any connection is opened, and an empty string fails
    // just as null does.
    if (Strings.isNullOrEmpty(getSource())) {
      throw new OperationException("No 'source' database connection string.");
    }
    if (Strings.isNullOrEmpty(schemaId)) {
      throw new OperationException("No IJC schema ID specified.");
    }
    if (Strings.isNullOrEmpty(newSchemaName)) {
      throw new OperationException("No name for the new IJC schema specified.");
    }
    logger.progress("Clone operation");
    logger.log("Trying to clone schema with ID \"" + schemaId + "\"");
    logger.log("as a new schema with name: \"" + newSchemaName + "\"");
    // When isApply() is false the run is a dry run: items are still collected and listed, but
    // nothing is written to the model.
    logger.log("Changes will " + (isApply()?"":"not ") + "be applied!");
    logger.log("----");


    IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());

    final IjsModel model;
    IjsItem srcSchema;
    try {
      logger.progress("Searching for the source schema");
      logger.log("Connecting to database...");
      Optional<IjsModel> maybeSrcModel = manager.getSchemaModel();
      if (!maybeSrcModel.isPresent()) {
        throw new OperationException("There is no IJC schema in the database");
      }
      model = maybeSrcModel.get();
      logger.log("Database connection ready!");
      
      logger.log("Searching for the source schema...");
      // A schema item is identified by a ref whose schema id and item id are both the schema id,
      // the same rule the copy loop below uses to skip it.
      Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(schemaId, schemaId));
      if (!maybeSchema.isPresent()) {
        throw new OperationException("There is no IJC schema with ID \"" + schemaId + "\"");
      }
      srcSchema = maybeSchema.get();
      logger.log("The source schema with name \"" + srcSchema.getName() + "\" was found!");

    } catch (IjsStorageAccessException ioe) {
      throw new OperationException("Can't load the IJC schema", ioe);
    }
    
    logger.log("Creating new schema with name \"" + newSchemaName + "\"");
    final IjsItem trgSchema;
    try {
      // The new schema copies the source schema item, then takes the new name and a freshly
      // generated ref; any exception from building it is wrapped in an OperationException.
      trgSchema = IjsItem.builder()
        .copyOf(srcSchema)
        .name(newSchemaName)
        .identifiedBy(IjsItemRef.generate())
        .build();
      logger.log("New schema with name \"" + newSchemaName + "\" and id \"" + trgSchema.getSchemaId() + "\" was created!");
      logger.debug("Cloned schema: "+trgSchema.getSchemaId());
      
    } catch (Exception ioe) {
      throw new OperationException("Can't create new IJC schema", ioe);
    }
    
    logger.log("----");
    logger.log("Following items will be cloned from schema \"" + srcSchema.getName() + "\" to schema \"" + newSchemaName + "\":");
    logger.log("----");
    logger.progress("Collecting items");
    
    try {
      ImmutableList.Builder<IjsItem> clonedItems = ImmutableList.builder();
      ImmutableList.Builder<IjsUser> clonedUsers = ImmutableList.builder();

      Iterable<? extends IjsItem> itemsToClone = model.findItems(IjsItemsFilter.sameSchema(schemaId));
      // The items are put in the order defined by SortUtils.ITEM_SORTER before copying, so the
      // listing and the saved order follow that sorter.
      itemsToClone = SortUtils.ITEM_SORTER.sortedCopy(itemsToClone);
      for (IjsItem item : itemsToClone) {
        // Skips the source schema item itself, since the target schema was already built
        // separately above.
        if (item.getSchemaId().equals(item.getItemId())) {
          continue;
        }
        // Each copy keeps its original item id but is placed under the new schema id, so item ids
        // are the same in both schemas.
        IjsItem.Builder builder = IjsItem.builder()
          .copyOf(item)
          .identifiedBy(trgSchema.getSchemaId(), item.getItemId());
        // Only items whose parent is the source schema itself are re-pointed to the new schema;
        // other parent refs come from copyOf unchanged.
        if (item.getParentItemRef() != null && item.getParentItemRef().getItemId().equals(schemaId)) {
          builder.parent(trgSchema);
        }
        IjsItem clonedItem = builder.build();
        logger.debug("Cloned item: " + clonedItem.getSchemaId()+":"+clonedItem.getItemId()+":"+clonedItem.getCategory()+":"+clonedItem.getParentItemRef());
        clonedItems.add(clonedItem);
        // One user entry is added for each item that has an owner, so an owner of several items
        // appears several times in the list.
        if (clonedItem.getOwner() != null) {
          clonedUsers.add(IjsUser.builder().identifiedBy(clonedItem.getOwner()).build());
        }
      }
      ImmutableList<IjsItem> clonedItemsList = clonedItems.build();
      ImmutableList<IjsUser> clonedUsersList = clonedUsers.build();
      
      // The listing shows the new schema first, then the copied items; the total logged below
      // counts only the items, not the schema.
      for (IjsItem item : Iterables.concat(ImmutableSet.of(trgSchema), clonedItemsList)) {
        String description = (item.getDescription() == null) ? "no description" : item.getDescription();
        // Names are shown in a 30-character column: a 35-character name becomes its first 30
        // characters plus "...", and a 12-character name is padded with 18 spaces.
        String name = (item.getName().length() > 30) 
            ? item.getName().substring(0, 30).concat("...")
            : Strings.padEnd(item.getName(), 30, ' ');
        logger.log("Item type: " + item.getCategory() + " \tItem name: " + name + " \titemID: " + item.getItemId() + " \twith description: " + description);
      }
      
      logger.log("----");
      logger.log("Total " + clonedItemsList.size() + " items cloned.");
      logger.log("Changes were " + (isApply()?"":"not ") + "applied!");
      logger.log(" \n");
      if(isApply()) {
        // Items are saved parent before child, and the schema and users are saved before any item.
        // Progress example: 25 items give 3 chunks (10, 10, 5) and 6 units in total; the schema,
        // users and items steps report 1, 2 and 3, and the three chunks report 4, 5 and 6.
        List<IjsItem> sortedClonedItemsList = topoSortByParentChild(clonedItemsList, false);
        List<List<IjsItem>> chunks = Lists.partition(sortedClonedItemsList, CHUNK_SIZE);
        final int totalWorkUnits = chunks.size()+3;
        int workUnitsDone = 1;
        logger.progress("Saving new schema",workUnitsDone++,totalWorkUnits);
        model.addItems(ImmutableSet.of(trgSchema));
        logger.progress("Saving new schema users",workUnitsDone++,totalWorkUnits);
        model.addUsers(clonedUsersList);
        logger.progress("Saving new schema items",workUnitsDone++,totalWorkUnits);
        for(List<IjsItem> chunk : chunks) {
          model.addItems(chunk);
          logger.progress("Saving new schema items",workUnitsDone++,totalWorkUnits);
        }
      }
      logger.progress("Done");
    } catch (Exception ioe) {
      // Any failure while collecting or saving items becomes one OperationException; chunks saved
      // before the failure are not rolled back here.
      throw new OperationException("Can't clone schema items", ioe);
    }
    return trgSchema.getSchemaId();
  }

  @Override
  protected void renderCommandLine(StringBuilder sb) {
    if (!Strings.isNullOrEmpty(schemaId)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-sid ");
      sb.append(schemaId);
    }
    if (!Strings.isNullOrEmpty(newSchemaName)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-n ");
      sb.append('"').append(newSchemaName).append('"');
    }
  }

  /**
   * Sorts those items toplologically what have parent in the same Iterable. Used for saving.
   *
   * @param reverse iff we want to reverse the order. (a -> b sorted to: b, a, if true)
   */
  static List<IjsItem> topoSortByParentChild(List<IjsItem> itemsToSort, boolean reverse) {
    // Each item is used as its own key, so a parent ref finds an item only when it equals one of
    // the items in the list.
    Map<IjsItemRef, IjsItem> itemsByRef = Maps.newHashMap();
    for (IjsItem i : itemsToSort) {
      itemsByRef.put(i, i);
    }
    // Edges run from parent to children, so the topological sort puts every parent before its
    // children; an item whose parent is not in the list has no incoming edge from it.
    Map<IjsItem, Set<IjsItem>> edges = Maps.newHashMap();
    for (IjsItem i : itemsToSort) {
      IjsItemRef parentRef = i.getParentItemRef();
      if (parentRef == null) {
        continue;
      }
      IjsItem parent = itemsByRef.get(parentRef);
      Set<IjsItem> kids = edges.get(parent);
      if (kids == null) {
        kids = Sets.newHashSet();
        edges.put(parent, kids);
      }
      kids.add(i);
    }
    List<IjsItem> sortedItems;
    try {
      // If the sort throws TopologicalSortException, the method logs it and returns the input list
      // unchanged; with reverse set, children come before parents.
      sortedItems = Utilities.topologicalSort(itemsToSort, edges);
      if (reverse) {
        Collections.reverse(sortedItems);
      }
    } catch (TopologicalSortException ex) {
      LOG.log(Level.INFO, null, ex);
      // fall back to the original order
      sortedItems = itemsToSort;
    }
    return sortedItems;
  }
  


  public static final class Factory extends StorageOperation.Factory<Clone> {

    @Override
    public String getOperationName() {
      return "clone";
    }

    @Override
    public String getOperationHint() {
      return "Clones IJC schema within the same db";
    }
    
    @Override
    protected void collectCliOptions(Options options) {
      // Both options take one argument and are marked required, so the command-line parser rejects
      // a clone command that lacks either of them.
      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("IJC schema id.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("schema-id");
      OptionBuilder.isRequired();
      Option schemaId = OptionBuilder.create("sid");
      options.addOption(schemaId);
      
      OptionBuilder.withArgName("name");
      OptionBuilder.withDescription("New IJC schema name.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("name");
      OptionBuilder.isRequired();
      Option target = OptionBuilder.create("n");
      options.addOption(target);
    }

    @Override
    public Clone getOperation() {
      return new Clone(this);
    }
    
    @Override
    protected void setUpOperation(CommandLine cl, Clone op) {
      // Each option is checked by its short name and read by its long name; commons-cli resolves
      // both names to the same option.
      if (cl.hasOption("sid")) {
        op.setSchemaId(cl.getOptionValue("schema-id"));
      }

      if (cl.hasOption("n")) {
        op.setNewSchemaName(cl.getOptionValue("name"));
      }
    }
  }
}
