/*
 * Copies one schema's items from a source database into a target database, either creating the
 * schema there or synchronizing an existing one by adding, updating and deleting items. The nested
 * Factory declares the command-line options and copies parsed values into a new Migrate through
 * its setters. execute then validates them, loads both models, computes item differences under a
 * filter built from the optional user list, and logs the plan. Only when isApply() holds does it
 * write users, added items and removals in chunks. Entity item content is rewritten so that
 * database schema names derived from the source connection point at the target's.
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
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Holds the migration settings as mutable fields filled by Factory.setUpOperation or the setters,
 * so they must be set before execute runs. execute fails with OperationException when the source
 * URL, target URL or schema id is null or empty, and its Void result is always null.
 */
public final class Migrate extends StorageOperation<Void> {

  /**
   * Batch size for transferring items between storages.
   */
  private static final int CHUNK_SIZE = 10;


  /**
   * Factory for creating new {@link Migrate} operation instances.
   * An {@link Option} with the name {@code sid} is mandatory.
   */
  public static final class Factory extends StorageOperation.Factory<Migrate> {

    @Override
    public String getOperationName() {
      return "migrate";
    }

    @Override
    public String getOperationHint() {
      return "Migrates IJC schema from one db to another";
    }

    @Override
    protected void collectCliOptions(final Options options) {
      // OptionBuilder keeps its settings in static state until create() is called, so each
      // option's calls must stay together and end in create before the next option starts. sid and
      // t are marked required.
      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("IJC schema id");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("schema-id");
      OptionBuilder.isRequired();
      final Option schemaId = OptionBuilder.create("sid");
      options.addOption(schemaId);

      OptionBuilder.withArgName("jdbc-url");
      OptionBuilder.withDescription("Target database JDBC connect string.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("target");
      OptionBuilder.isRequired();
      final Option target = OptionBuilder.create("t");
      options.addOption(target);

      OptionBuilder.withArgName("usr");
      OptionBuilder.withDescription("Target database username.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("target-user");
      // Options with only a long name are created with the no-argument create(), so they are
      // referenced by their long names, as setUpOperation does.
      final Option targetUsername = OptionBuilder.create();
      options.addOption(targetUsername);

      OptionBuilder.withArgName("pwd");
      OptionBuilder.withDescription("Target database password.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("target-password");
      final Option targetPassword = OptionBuilder.create();
      options.addOption(targetPassword);

      // The three no- switches take no argument; their presence alone is read as true.
      OptionBuilder.withDescription("Skip adding items that exist in source DB, but not in target DB.");
      OptionBuilder.withLongOpt("no-adds");
      final Option noAdds = OptionBuilder.create();
      options.addOption(noAdds);

      OptionBuilder.withDescription("Skip deleting items that exist in target DB, but not in source DB.");
      OptionBuilder.withLongOpt("no-deletes");
      final Option noDeletes = OptionBuilder.create();
      options.addOption(noDeletes);

      OptionBuilder.withDescription("Skip updating items that exist in both DBs, but are different.");
      OptionBuilder.withLongOpt("no-updates");
      final Option noUpdates = OptionBuilder.create();
      options.addOption(noUpdates);

      // Takes one argument holding comma-separated user names, which setUpOperation splits.
      OptionBuilder.withDescription("Comma separated list of users which migrated IJC schema items belong to.");
      OptionBuilder.withLongOpt("users");
      OptionBuilder.hasArg(true);
      final Option users = OptionBuilder.create();
      options.addOption(users);
    }

    @Override
    public Migrate getOperation() {
      // Each call makes a new instance; the constructor is private, so instances come only through
      // this factory.
      return new Migrate(this);
    }

    @Override
    protected void setUpOperation(final CommandLine cl, final Migrate op) {
      // Commons CLI resolves an option by either its short or its long name, so checking sid and
      // reading schema-id refer to the same option.
      if (cl.hasOption("sid")) {
        op.setSchemaId(cl.getOptionValue("schema-id"));
      }
      if (cl.hasOption("t")) {
        op.setTarget(cl.getOptionValue("target"));
      }
      if (cl.hasOption("target-user")) {
        op.setTargetUsr(cl.getOptionValue("target-user"));
      }
      if (cl.hasOption("target-password")) {
        op.setTargetPwd(cl.getOptionValue("target-password"));
      }
      // The value is split on commas, trimmed and stripped of empty parts, so " u1, ,u2 " adds u1
      // and u2. The names are added to any already present in the set.
      if (cl.hasOption("users")) {
        final Iterable<String> users = Splitter.on(",")
                .omitEmptyStrings()
                .trimResults()
                .split(cl.getOptionValue("users"));
        op.addUsers(users);
      }

      // These are set whether or not the switch appears, so an absent switch sets false rather
      // than keeping an earlier value.
      op.setNoAdds(cl.hasOption("no-adds"));
      op.setNoDeletes(cl.hasOption("no-deletes"));
      op.setNoUpdates(cl.hasOption("no-updates"));
    }
  }

  /**
   * Target connection settings, null until set. User and password may stay null, and execute
   * reuses the source credentials when both are empty.
   */
  private String targetJdbcUrl = null;
  private String targetJdbcUsr = null;
  private String targetJdbcPwd = null;
  private String schemaId = null;
  /**
   * When true, the matching kind of change is left out of the computed differences.
   */
  private boolean noAdds = false;
  private boolean noDeletes = false;
  private boolean noUpdates = false;
  /**
   * Names of owners whose items are migrated. It is never reassigned, and when empty execute runs
   * in global mode over the whole schema.
   */
  private Set<String> users = Sets.newHashSet();

  private Migrate(final StorageOperation.Factory<Migrate> factory) {
    super(factory);
  }


  public String getTarget() {
    return targetJdbcUrl;
  }


  public void setTarget(final String jdbcUrl) {
    // Preconditions.checkNotNull throws NullPointerException with the given message, so each of
    // these setters rejects null. Empty strings still pass here and are caught later by execute.
    this.targetJdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl");
  }


  public String getTargetUsr() {
    return targetJdbcUsr;
  }


  public void setTargetUsr(final String jdbcUsr) {
    this.targetJdbcUsr = Preconditions.checkNotNull(jdbcUsr, "jdbcUsr");
  }


  public String getTargetPwd() {
    return targetJdbcPwd;
  }


  public void setTargetPwd(final String jdbcPwd) {
    this.targetJdbcPwd = Preconditions.checkNotNull(jdbcPwd, "jdbcPwd");
  }


  public String getSchemaId() {
    return schemaId;
  }


  public void setSchemaId(final String schemaId) {
    this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
  }


  public boolean isNoAdds() {
    return noAdds;
  }


  public void setNoAdds(final boolean noAdds) {
    this.noAdds = noAdds;
  }


  public boolean isNoDeletes() {
    return noDeletes;
  }


  public void setNoDeletes(final boolean noDeletes) {
    this.noDeletes = noDeletes;
  }


  public boolean isNoUpdates() {
    return noUpdates;
  }


  public void setNoUpdates(final boolean noUpdates) {
    this.noUpdates = noUpdates;
  }


  public void addUsers(final Iterable<String> users) {
    // Adds to the current names rather than replacing them; duplicates collapse in the set, and a
    // null iterable is rejected before anything is added.
    Iterables.addAll(this.users, Preconditions.checkNotNull(users, "users"));
  }


  public void clearUsers() {
    this.users.clear();
  }


  public Iterable<String> getUsers() {
    // Returns an immutable snapshot, so later addUsers or clearUsers calls do not change what a
    // caller already holds.
    return ImmutableSet.copyOf(this.users);
  }


  /**
   * Turns each item's owner reference into a user built from that reference alone. Items without
   * an owner are skipped, and equal users appear once because the result is a set. execute uses
   * this to decide which users the target receives before the items are written.
   */
  private static ImmutableSet<IjsUser> collectOwners(final Iterable<IjsItem> items) {
    final ImmutableSet.Builder<IjsUser> owners = ImmutableSet.builder();

    for (IjsItem item : items) {
      final IjsUserRef ref = item.getOwner();
      if (ref != null) {
        final IjsUser owner = IjsUser.builder()
                .identifiedBy(ref)
                .build();
        owners.add(owner);
      }
    }

    return owners.build();
  }


  /**
   * Walks each item's parent chain up through model and adds every ancestor found, but not the
   * items themselves. A chain stops at an item with no parent reference or whose parent the model
   * cannot find. For item C whose parent is B, whose parent is A, both B and A are added.
   */
  private static ImmutableSet<IjsItem> collectParents(final Iterable<IjsItem> items, final IjsModel model) {
    final ImmutableSet.Builder<IjsItem> parents = ImmutableSet.builder();
    for (IjsItem item : items) {
      IjsItem parent = getParent(item, model);
      while (parent != null) {
        parents.add(parent);

        parent = getParent(parent, model);
      }
    }

    return parents.build();
  }


  /**
   * Returns null both when the item has no parent reference and when the reference does not
   * resolve in model, so callers cannot tell these apart.
   */
  private static IjsItem getParent(final IjsItem item, final IjsModel model) {
    final IjsItemRef parentRef = item.getParentItemRef();
    final IjsItem parent = parentRef == null
            ? null
            : model.findItem(parentRef).orNull();
    return parent;
  }


  /**
   * Each item serves as its own key, which compiles because an IjsItem is an IjsItemRef.
   * ImmutableMap.Builder throws IllegalArgumentException at build() if two items give equal keys.
   */
  private static ImmutableMap<IjsItemRef, IjsItem> itemsByRef(final Iterable<? extends IjsItem> items) {
    final ImmutableMap.Builder<IjsItemRef, IjsItem> builder = ImmutableMap.builder();
    for (IjsItem item : items) {
      builder.put(item, item);
    }
    return builder.build();
  }


  /**
   * Runs in fixed stages: check settings, load the source model and confirm the schema item, load
   * the target model, and load the filtered source items. It then either synchronizes with the
   * existing target schema or creates it. Storage failures in any stage are wrapped in
   * OperationException. Nothing is written unless isApply() returns true; otherwise the same plan
   * is only logged.
   */
  @Override
  protected Void execute(final OperationLogger logger) throws OperationException {

    if (Strings.isNullOrEmpty(getSource())) {
      throw new OperationException("No 'source' database connection string.");
    }

    if (Strings.isNullOrEmpty(this.targetJdbcUrl)) {
      throw new OperationException("No 'target' database connection string.");
    }

    if (Strings.isNullOrEmpty(this.schemaId)) {
      throw new OperationException("No IJC schema ID specified.");
    }

    // users starts as an empty set and is never replaced, so global mode is chosen exactly when no
    // names were added.
    final boolean globalRun = (this.users == null || this.users.isEmpty());

    final String mode = globalRun ? "global mode" : "users mode for users: " + Arrays.toString(this.users.toArray());

    logger.progress("Migrating IJC schema with ID \"" + this.schemaId + "\" in " + mode );

    logger.log("Migrating IJC schema with ID \"" + this.schemaId + "\" in " + mode);

    logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied.");
    logger.log("----");

    final IjsModel srcModel;
    try {
      logger.log("Connecting to source database...");
      final IjsManager srcMgr = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());

      logger.progress("Searching for the source schema");
      final Optional<IjsModel> maybeSrcModel = srcMgr.getSchemaModel();
      if (!maybeSrcModel.isPresent()) {
        throw new OperationException("There is no IJC schema in the source database");
      }
      srcModel = maybeSrcModel.get();
      logger.log("Source database connection ready!");

      //There is a schema in the source DB. See if there is a schema with id "this.schemaId"
      logger.log("Searching for the source schema...");
      // The schema item is looked up with the schema id as both parts of its reference. The same
      // lookup is repeated for the target and in the creation branch.
      final Optional<IjsItem> maybeSchema = srcModel.findItem(IjsItemRef.get(this.schemaId, this.schemaId));
      if (!maybeSchema.isPresent()) {
        throw new OperationException("There is no IJC schema with ID \"" + this.schemaId + "\"");
      }
      final IjsItem srcSchema = maybeSchema.get();
      logger.log("The source schema with name \"" + srcSchema.getName() + "\" was found!");
    } catch (IjsStorageAccessException isae) {
      throw new OperationException("Can't load the IJC schema", isae);
    }

    logger.log("----");

    final IjsItem trgSchema;
    final IjsModel trgModel;
    try {
      logger.log("Connecting to target database...");
      //You need to distinguish whether user and password fields were set. If set, use their values for connection. Otherwise
      //use username/password from source dabase.
      final IjsManager trgMgr = (Strings.isNullOrEmpty(this.targetJdbcUsr) && Strings.isNullOrEmpty(this.targetJdbcPwd)) ?
              IjsManager.forUri(this.targetJdbcUrl, getSourceUsr(), getSourcePwd()) :
              IjsManager.forUri(this.targetJdbcUrl, this.targetJdbcUsr, this.targetJdbcPwd);

      logger.progress("Searching for the target schema");
      final Optional<IjsModel> maybeTrgModel = trgMgr.getSchemaModel();
      if (!maybeTrgModel.isPresent()) {
        throw new OperationException("There is no IJC schema in the target database");
      }
      trgModel = maybeTrgModel.get();
      logger.log("Target database connection ready!");

      //We are checking in the same way as the source. See if the target schema is present.
      logger.log("Searching for the target schema...");
      final Optional<IjsItem> maybeSchema = trgModel.findItem(IjsItemRef.get(this.schemaId, this.schemaId));
      // A missing schema in the target is not an error: trgSchema stays null, which selects the
      // creation branch below.
      if (maybeSchema.isPresent()) {
        trgSchema = maybeSchema.get();
        logger.log("The target schema with name \"" + trgSchema.getName() + "\" was found!");
      } else {
        trgSchema = null;
        logger.log("Target schema not found!");
      }
    } catch (IjsStorageAccessException isae) {
      throw new OperationException("Can't load the IJC schema", isae);
    }

    logger.log("----");
    logger.log("Getting all items to migrate from source schema...");

    //Preparing filter. If there is declared at least one user the filter should return items owned by listed users and
    //also the schema item itself. If there is not set user, the filter should return all items owned by any
    //user and global items.
    final IjsItemsFilter itemsFilter;
    // In users mode with names u1 and u2, the array holds ownedBy(u1), ownedBy(u2) and the schema
    // item filter in its last slot, index users.size(). The result is the items of this schema
    // owned by u1 or u2, plus the schema item itself.
    if (globalRun) {
      itemsFilter = IjsItemsFilter.sameSchema(this.schemaId);
    } else {
      final IjsItemsFilter[] filters = new IjsItemsFilter[this.users.size() + 1];
      int index = 0;
      for (String user : this.users) {
        filters[index] = IjsItemsFilter.ownedBy(user);
        index++;
      }
      filters[this.users.size()] = IjsItemsFilter.singleItem(this.schemaId, this.schemaId);
      itemsFilter = IjsItemsFilter.all(
              IjsItemsFilter.sameSchema(this.schemaId),
              IjsItemsFilter.any(filters));
    }

    final ImmutableMap<IjsItemRef, IjsItem> sourceItems;
    try {
      sourceItems = itemsByRef(srcModel.findItems(itemsFilter));
      logger.log("Items from source schema to migrate loaded!");
    } catch (IjsStorageAccessException isae) {
      throw new OperationException("Can't load source schema items", isae);
    }

    logger.log("----");

    if (trgSchema != null) {
      logger.progress("Synchronizing schema items");
      logger.log("Getting all items from the target schema...");
      final ImmutableMap<IjsItemRef, IjsItem> targetItems;
      try {
        // The same filter is applied to the target, so in users mode items owned by other users
        // are never loaded there and so can never be chosen for deletion.
        targetItems = itemsByRef(trgModel.findItems(itemsFilter));
        logger.log("Items from target schema loaded!");
      } catch (IjsStorageAccessException isae) {
        throw new OperationException("Can't load target schema items", isae);
      }

      logger.log("Synchronizing items from source to target schema...");
      //Compute differences in items between source and target database.
      final Set<IjsItemRef> deletedKeys = this.noDeletes ?
              ImmutableSet.<IjsItemRef>of() :
              Sets.difference(targetItems.keySet(), sourceItems.keySet());

      final Set<IjsItemRef> addedKeys = this.noAdds ?
              ImmutableSet.<IjsItemRef>of() :
              Sets.difference(sourceItems.keySet(), targetItems.keySet());

      final Set<IjsItemRef> commonKeys = this.noUpdates ?
              ImmutableSet.<IjsItemRef>of() :
              Sets.intersection(sourceItems.keySet(), targetItems.keySet());

      //For items which should be added to target database compute their parents.
      ImmutableSet<IjsItem> itemsToAdd = ImmutableSet.copyOf(
              Iterables.filter(sourceItems.values(),
                      Predicates.in(
                              ImmutableSet.copyOf(
                                      Iterables.concat(
                                              addedKeys,
                                              commonKeys
                                      )
                              )
                      )
              )
      );

      // Ancestors come from the source model so that a new item's parents also reach the target.
      // They may already exist there, which the identity filter below handles.
      final ImmutableSet<IjsItem> parents = collectParents(itemsToAdd, srcModel);
      //Concatenate these parents to other new items
      //and remap to replace schema name values in entity items
      itemsToAdd = ImmutableSet.copyOf(
              Iterables.transform(
                      Iterables.concat(
                              itemsToAdd,
                              parents
                      ),
                      new Function<IjsItem, IjsItem>() {
                        @Override
                        public IjsItem apply(final IjsItem item) {
                          return fixDbSchemaNames(item);
                        }
                      }
              )
      );

      //filter out items which are identical to items in target database. In case of commonKeys the missing item will
      //stay the same
      itemsToAdd = ImmutableSet.copyOf(
              Iterables.filter(itemsToAdd,
                      new Predicate<IjsItem>() {
                        @Override
                        public boolean apply(final IjsItem item) {
                          // The item works as a key because it is an IjsItemRef, and trgItem is
                          // null when the target lacks it. With --no-updates only items absent
                          // from the target pass, which drops changed shared items and parents
                          // already present. Otherwise anything not identical to its target copy
                          // passes.
                          final IjsItem trgItem = targetItems.get(item);
                          // if "--no-updates" is specified, then non-existing items can be added,
                          // otherwise item-equality matters.
                          return noUpdates ? (trgItem == null) : (!item.identicalTo(trgItem));
                        }
                      }
              )
      );

      // Owners are gathered after filtering, so only users owning items that will actually be
      // written are added.
      final ImmutableSet<IjsUser> usersToAdd = collectOwners(itemsToAdd);

      // Removal candidates are target items whose keys are missing from the filtered source set.
      final ImmutableSet<IjsItem> itemsToRemove = ImmutableSet.copyOf(
              Iterables.filter(targetItems.values(),
                      Predicates.in(deletedKeys)));

      logger.log("Items from source to target database connection were synchronized!");

      //Only owners of the items to add are added as users.
      //List all target database users which will be added
      if (!usersToAdd.isEmpty()) {

        logger.log("Adding users to target schema \"" + trgSchema.getName() + "\"");
        logger.log("----");

        // Users and items are sorted before logging, so the listing order does not depend on set
        // iteration order.
        final List<IjsUser> sortedUsersToAdd = SortUtils.USER_SORTER.immutableSortedCopy(usersToAdd);
        for (IjsUser user : sortedUsersToAdd) {
          logger.log("username: " + user.getUsername());
        }
        logger.log("----");
        logger.log("Total " + Iterables.size(sortedUsersToAdd) + " users were added.");
        logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
        logger.log(" \n");
      }

      //List all target database objects which will be added
      logger.log("Adding objects to target schema \"" + trgSchema.getName() + "\"");
      logger.log("----");
      // Names longer than 30 characters are cut to 30 plus "...", and shorter ones are padded with
      // spaces to 30. A 35-character name prints as its first 30 characters followed by "...".
      for (IjsItem item : SortUtils.ITEM_SORTER.immutableSortedCopy(itemsToAdd)) {
        final String description = (item.getDescription() == null) ? "no description" : item.getDescription();
        final String name = ((item.getName().length() > 30)  ? item.getName().substring(0, 30).concat("...") :
                Strings.padEnd(item.getName(),30, ' '));
        logger.log("Item type: " + item.getCategory() +
                " \tItem name: " + name +
                " \titemID: " + item.getItemId() +
                " \twith description: " + description);
      }
      logger.log("----");
      // These totals and the "applied" wording are logged before any write and reflect the plan;
      // with apply off the message says the changes were not applied.
      logger.log("Total " + itemsToAdd.size() + " items added to target database.");
      logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
      logger.log(" \n");

      //List all target database objects which will be removed
      logger.log("Removing objects from target schema \"" + trgSchema.getName() + "\"");
      logger.log("----");
      for (IjsItem item : SortUtils.ITEM_SORTER.immutableSortedCopy(itemsToRemove)) {
        final String description = (item.getDescription() == null) ? "no description" : item.getDescription();
        final String name = ((item.getName().length() > 30)  ? item.getName().substring(0, 30).concat("...") :
                Strings.padEnd(item.getName(),30, ' '));
        logger.log("Item type: " + item.getCategory() +
                " \tItem name: " + name +
                " \titemID: " + item.getItemId() +
                " \twith description: " + description);
      }
      logger.log("----");
      logger.log("Total " + itemsToRemove.size() + " items removed from target databse.");
      logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
      logger.log(" \n");

      //Update target database if changes are to be applied.
      if (isApply()) {
        try {
          // Both lists are ordered by Clone.topoSortByParentChild, called with false for additions
          // and true for removals, and then cut into chunks of CHUNK_SIZE.
          final List<IjsItem> sortedItemsToAdd = Clone.topoSortByParentChild(itemsToAdd.asList(), false);
          final List<List<com.beldetia.ijc.commons.schemamodel.api.IjsItem>> chunksA = Lists.partition(sortedItemsToAdd, CHUNK_SIZE);

          final List<IjsItem> sortedItemsToRemove = Clone.topoSortByParentChild(itemsToRemove.asList(), true);
          final List<List<com.beldetia.ijc.commons.schemamodel.api.IjsItem>> chunksR = Lists.partition(sortedItemsToRemove, CHUNK_SIZE);

          //The total number of work units: one per chunk to add and to remove, plus 3
          final int totalWorkUnits = chunksA.size() + chunksR.size() + 3;

          int workUnitsDone = 1;

          logger.progress("Saving target schema users", workUnitsDone++, totalWorkUnits);
          // Users are written before any items, and all additions finish before the first removal.
          trgModel.addUsers(usersToAdd);

          logger.progress("Saving target schema items", workUnitsDone++, totalWorkUnits);
          for (List<com.beldetia.ijc.commons.schemamodel.api.IjsItem> chunk : chunksA) {
            trgModel.addItems(chunk);
            logger.progress("Saving target schema items", workUnitsDone++, totalWorkUnits);
          }

          logger.progress("Removing target schema items", workUnitsDone++, totalWorkUnits);
          for (List<IjsItem> chunk : chunksR) {
            // A failure in any chunk stops the run with OperationException; chunks already written
            // are not undone here.
            trgModel.removeItems(chunk);
            logger.progress("Removing target schema items", workUnitsDone++, totalWorkUnits);
          }
        } catch (IjsStorageAccessException isae) {
          throw new OperationException("Can't update target schema", isae);
        }
      }
    } else { //CASE IF TARGET SCHEMA WAS NOT FOUND IN TARGET DATABASE

      logger.log("Creating new schema with ID \"" + this.schemaId + "\" in target database...");

      logger.progress("Copying schema items");
      //If noAdds is allowed, no items will be added to target DB. Otherwise all items from source DB will be added.
      final ImmutableSet<IjsItem> itemsToAdd = this.noAdds ? ImmutableSet.<IjsItem>of() : ImmutableSet.copyOf(sourceItems.values());

      // Ancestors are added even when the filter left them out, so in users mode the chain above
      // each owned item is copied too.
      final ImmutableSet<IjsItem> parents = collectParents(itemsToAdd, srcModel);
      // concatenate parents to other new items
      // and remap to replace schema name values in entity items
      final ImmutableSet<IjsItem> newItemsToAdd = ImmutableSet.copyOf(
              Iterables.transform(
                      Iterables.concat(
                              itemsToAdd,
                              parents
                      ),
                      new Function<IjsItem, IjsItem>() {
                        @Override
                        public IjsItem apply(final IjsItem item) {
                          return fixDbSchemaNames(item);
                        }
                      }
              )
      );

      // Owners come from the final list, including ancestors and rewritten entities.
      final ImmutableSet<IjsUser> usersToAdd = collectOwners(newItemsToAdd);

      final IjsItem ijsSchema = srcModel.findItem(IjsItemRef.get(this.schemaId, this.schemaId)).orNull();
      // Falls back to the schema id for the log messages if this lookup returns nothing.
      final String  schemaName = (ijsSchema != null) ? ijsSchema.getName() : this.schemaId;

      // This message is logged before any write and even when apply is off.
      logger.log("Target schema \"" + schemaName + "\" created!");

      //Only owners of the items to add are added as users.
      //List all target database users which will be added
      if (!usersToAdd.isEmpty()) {

        logger.log("Adding users to target schema \"" + schemaName + "\"");
        logger.log("----");

        final List<IjsUser> sortedUsersToAdd = SortUtils.USER_SORTER.immutableSortedCopy(usersToAdd);
        for (IjsUser user : sortedUsersToAdd) {
          logger.log("username: " + user.getUsername());
        }
        logger.log("----");
        logger.log("Total " + Iterables.size(sortedUsersToAdd) + " users were added.");
        logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
        logger.log(" \n");
      }

      //List all target database objects which will be added
      logger.log("Adding objects to target schema \"" + schemaName + "\"");
      logger.log("----");
      for (IjsItem item : SortUtils.ITEM_SORTER.immutableSortedCopy(newItemsToAdd)) {
        final String description = (item.getDescription() == null) ? "no description" : item.getDescription();
        final String name = ((item.getName().length() > 30)  ? item.getName().substring(0, 30).concat("...") :
                Strings.padEnd(item.getName(),30, ' '));
        logger.log("Item type: " + item.getCategory() +
                " \tItem name: " + name +
                " \titemID: " + item.getItemId() +
                " \twith description: " + description);
      }
      logger.log("----");
      logger.log("Total " + newItemsToAdd.size() + " items added.");
      logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
      logger.log(" \n");

      if (isApply()) {
        try {
          final List<IjsItem> sortedItemsToAdd = Clone.topoSortByParentChild(newItemsToAdd.asList(), false);
          final List<List<com.beldetia.ijc.commons.schemamodel.api.IjsItem>> chunks = Lists.partition(sortedItemsToAdd, CHUNK_SIZE);

          //The total number of work units: one per chunk to add, plus 2
          final int totalWorkUnits = chunks.size() + 2;

          int workUnitsDone = 1;

          logger.progress("Saving target schema users", workUnitsDone++, totalWorkUnits);
          trgModel.addUsers(usersToAdd);

          logger.progress("Saving target schema items", workUnitsDone++, totalWorkUnits);
          for (List<com.beldetia.ijc.commons.schemamodel.api.IjsItem> chunk : chunks) {
            trgModel.addItems(chunk);

            logger.progress("Saving target schema items", workUnitsDone++, totalWorkUnits);
          }
        } catch (IjsStorageAccessException isae) {
          throw new OperationException("Can't update target schema", isae);
        }
      }
    }
    logger.progress("Done");
    return null;
  }


  /**
   * Appends this operation's own options to sb, with a space before each only when sb already
   * holds text. Target URL, user and password are written as the placeholders <url>, <usr> and
   * <pwd> rather than their values, while the schema id and user names appear as set. For users u1
   * and u2 the output ends with --users "u1,u2", joined in set iteration order.
   */
  @Override
  protected void renderCommandLine(final StringBuilder sb) throws OperationException {
    if (!Strings.isNullOrEmpty(targetJdbcUrl)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-t");
      sb.append(" ");
      sb.append("<url>");
    }

    if (!Strings.isNullOrEmpty(targetJdbcUsr)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--target-user");
      sb.append(" ");
      sb.append("<usr>");
    }

    if (!Strings.isNullOrEmpty(this.targetJdbcPwd)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--target-password");
      sb.append(" ");
      sb.append("<pwd>");
    }

    if (!Strings.isNullOrEmpty(this.schemaId)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-sid");
      sb.append(" ");
      sb.append(this.schemaId);
    }

    if (this.noAdds) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--no-adds");
    }

    if (this.noDeletes) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--no-deletes");
    }

    if (this.noUpdates) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--no-updates");
    }

    if (this.users != null && !this.users.isEmpty()) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--users");
      sb.append(" \"");
      sb.append(Joiner.on(",")
              .skipNulls()
              .join(this.users));
      sb.append("\"");
    }
  }


  // replace reference to source DB schema name (source DB username)
  // with target DB schema name (target DB username)
  private IjsItem fixDbSchemaNames(final IjsItem item) {
    // Only items whose category is ENTITY are touched, and only when both names can be derived.
    // With source name SRC and target TRG, schema = "SRC" becomes schema="TRG" (spacing around =
    // is dropped). Likewise <schema-name>SRC</schema-name> becomes <schema-name>TRG</schema-name>,
    // and <value>SRC.T1</value> becomes <value>TRG.T1</value>.
    if ("ENTITY".equals(item.getCategory())) {

      final String srcDbSchema = getDbSchemaName(getSource(), getSourceUsr());
      // getTargetUsr() is null when no target user was given, so for an Oracle target URL without
      // a fragment no target name is found and the content stays unchanged.
      final String trgDbSchema = getDbSchemaName(getTarget(), getTargetUsr());

      if (!Strings.isNullOrEmpty(srcDbSchema) &&
              !Strings.isNullOrEmpty(trgDbSchema)) {
        boolean modified = false;
        String content = item.getContent();

        // Pattern.quote makes characters in the schema name, such as dots, match literally, and
        // Matcher.quoteReplacement keeps $ or \ in the target name from being read as group
        // references.
        final Pattern schemaAttrPattern = Pattern.compile("schema\\s*=\\s*\"" + Pattern.quote(srcDbSchema) + "\"");
        final Matcher schemaAttrMatcher = schemaAttrPattern.matcher(content);
        if (schemaAttrMatcher.find()) {
          modified = true;
          content = schemaAttrMatcher.replaceAll("schema=\"" + Matcher.quoteReplacement(trgDbSchema) + "\"");
        }

        final Pattern schemaNamePattern = Pattern.compile("<schema-name>" + Pattern.quote(srcDbSchema) + "</schema-name>");
        final Matcher schemaNameMatcher = schemaNamePattern.matcher(content);
        if (schemaNameMatcher.find()) {
          modified = true;
          content = schemaNameMatcher.replaceAll("<schema-name>" + Matcher.quoteReplacement(trgDbSchema) + "</schema-name>");
        }

        // The lazy (.+?) captures the rest of the value up to the first closing tag and is
        // restored through $1 after the new prefix. Values with a different prefix, or exactly the
        // name with no dot after it, are left alone.
        final Pattern valuePattern = Pattern.compile("<value>" + Pattern.quote(srcDbSchema) + "\\.(.+?)</value>");
        final Matcher valueMatcher = valuePattern.matcher(content);
        if (valueMatcher.find()) {
          modified = true;
          content = valueMatcher.replaceAll("<value>" + Matcher.quoteReplacement(trgDbSchema) + ".$1</value>");
        }

        // A new item is built only when a pattern matched; otherwise the same instance is
        // returned.
        if (modified) {
          return IjsItem.builder()
                  .copyOf(item)
                  .content(item.getContentType(), content)
                  .build();
        }
      }
    }
    return item;
  }


  /**
   * A non-blank fragment after the last '#' wins, so a URI ending in #APP gives APP, while a
   * trailing '#' followed only by spaces is ignored. Otherwise an Oracle URI (prefix jdbc:oracle:)
   * yields the username, and anything else yields null, which turns off rewriting in
   * fixDbSchemaNames. uri must not be null; execute has already checked that both URLs are
   * non-empty.
   */
  private static String getDbSchemaName(final String uri, final String username) {
    final int hashIndex = uri.lastIndexOf('#');
    if (hashIndex != -1) {
      final String fragment = uri.substring(hashIndex + 1).trim();
      if (!Strings.isNullOrEmpty(fragment)) {
        return fragment;
      }
    }
    if (uri.startsWith("jdbc:oracle:") && !Strings.isNullOrEmpty(username)) {
      return username;
    }
    return null;
  }
}
