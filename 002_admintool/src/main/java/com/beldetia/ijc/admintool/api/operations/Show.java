/*
 * Lists IJC schema items for the "show" operation, optionally narrowed by schema id, item id and
 * category. The Factory reads three optional command-line options into the fields, and
 * renderCommandLine writes the non-empty ones back as text. With no criteria, execute returns the
 * item for each schema id. Otherwise it builds an IjsItemsFilter, asks the model for the matching
 * references and loads each referenced item. Each item is logged on one line, and the list is
 * returned.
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
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * This operations lists IJC schema items.
 */
public final class Show extends StorageOperation<List<? extends IjsItem>> {
  /**
   * Operation factory for this operation.
   */
  public static final class Factory extends StorageOperation.Factory<Show> {
    /** {@inheritDoc} */
    @Override
    public String getOperationName() {
      return "show";
    }

    /** {@inheritDoc} */
    @Override
    public String getOperationHint() {
      return "Shows IJC schema items";
    }

    /** {@inheritDoc} */
    @Override
    protected void collectCliOptions(Options options) {
      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("IJC schema id");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("schema-id");
      // None of the three options is marked required, so a bare "show" is valid and lists the
      // schema items.
      final Option schemaId = OptionBuilder.create("sid");
      options.addOption(schemaId);

      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("IJC item id");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("item-id");
      final Option itemId = OptionBuilder.create("iid");
      options.addOption(itemId);

      OptionBuilder.withArgName("name");
      OptionBuilder.withDescription("IJC item's category");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("category");
      final Option category = OptionBuilder.create("c");
      options.addOption(category);
    }

    /** {@inheritDoc} */
    @Override
    public Show getOperation() {
      return new Show(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void setUpOperation(CommandLine cl, Show op) {
      // A value is set only when its option is present, so a field left from earlier use keeps its
      // value when the option is absent.
      if (cl.hasOption("sid")) {
        op.setSchemaId(cl.getOptionValue("schema-id"));
      }
      if (cl.hasOption("iid")) {
        op.setItemId(cl.getOptionValue("item-id"));
      }
      if (cl.hasOption("c")) {
        op.setCategory(cl.getOptionValue("category"));
      }
    }
  }

  /** IJC schema ID. */
  private String schemaId = null;
  /** IJC item id. */
  private String itemId = null;
  /** IJC item's category. */
  private String category = null;

  /**
   * Creates a new <code>Show</code> operation.
   *
   * @param factory the factory that created this operation
   */
  private Show(StorageOperation.Factory<Show> factory) {
    super(factory);
  }

  /**
   * Sets the IJC schema ID.
   *
   * @param schemaId the IJC schema ID to set
   */
  public void setSchemaId(String schemaId) {
    this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
  }

  /**
   * Sets the IJC item id.
   *
   * @param itemId the IJC item id to set
   */
  public void setItemId(String itemId) {
    this.itemId = Preconditions.checkNotNull(itemId, "itemId");
  }

  /**
   * Sets the IJC item's category.
   *
   * @param category the IJC item's category to set
   */
  public void setCategory(String category) {
    this.category = Preconditions.checkNotNull(category, "category");
  }

  /** {@inheritDoc} */
  @Override
  protected void renderCommandLine(StringBuilder sb) throws OperationException {
    // Empty and null values are skipped, and values are not quoted. For example, schemaId S and
    // category C give: -sid S -c C.
    if (!Strings.isNullOrEmpty(schemaId)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-sid ");
      sb.append(schemaId);
    }
    if (!Strings.isNullOrEmpty(itemId)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-iid ");
      sb.append(itemId);
    }
    if (!Strings.isNullOrEmpty(category)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-c ");
      sb.append(category);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected List<? extends IjsItem> execute(OperationLogger logger) throws OperationException {
    if (Strings.isNullOrEmpty(getSource())) {
      throw new OperationException("No 'source' database connection set.");
    }
    // load schema items
    logger.progress("Fetching IJC schema items", 1, 4);

    ImmutableList<IjsItem> items;
    try {
      IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());

      Optional<IjsModel> optional = manager.getSchemaModel();
      if (!optional.isPresent()) {
        throw new OperationException("There is no IJC schema in the database");
      }

      logger.progress("Getting model", 2, 4);
      // Load items
      IjsModel model = optional.get();
      logger.progress("Loading items", 3, 4);
      // A criterion holding an empty string counts as unset in this test and in both filters.
      if (Strings.isNullOrEmpty(schemaId) && Strings.isNullOrEmpty(itemId) && Strings.isNullOrEmpty(category)) {
        // no schemaId, no itemId, no category: list the schema items themselves
        Collection<? extends String> schemaIds = model.getSchemaIds();
        final ImmutableList.Builder<IjsItem> builder = ImmutableList.builder();
        for (String sid : schemaIds) {
          // The schema id is passed as both the schema and the item id, the same lookup the
          // security operation uses; ids without such an item are skipped.
          Optional<IjsItem> maybeItem = model.findItem(IjsItemRef.get(sid, sid));
          if (maybeItem.isPresent()) {
            builder.add(maybeItem.get());
          }
        }
        items = builder.build();

      }
      else {
        final IjsItemsFilter filter;
        if (!Strings.isNullOrEmpty(schemaId)) {
          // Filter exists schemaId
          filter = new IjsItemsFilter.SingleSchemaFilter(schemaId) {
            @Override
            protected Boolean acceptItemId(String itemId) {
              if (!Strings.isNullOrEmpty(Show.this.itemId) && !Show.this.itemId.equals(itemId)) {
                return false;
              }
              else if (Strings.isNullOrEmpty(Show.this.category)) {
                return true;
              }
              return null;
            }

            @Override
            protected boolean acceptItem(IjsItem item) {
              assert !Strings.isNullOrEmpty(Show.this.category) : "Expecting category";
              // Exact, case-sensitive comparison; an item with a null category never matches.
              return Show.this.category.equals(item.getCategory());
            }
          };
        }
        else {
          // filter does not have schemaId
          filter = new IjsItemsFilter() {

            @Override
            public Boolean acceptRef(IjsItemRef ref) {
              if (!Strings.isNullOrEmpty(Show.this.schemaId) && !Show.this.schemaId.equals(ref.getSchemaId())) {
                return false;
              }
              else if (!Strings.isNullOrEmpty(Show.this.itemId) && !Show.this.itemId.equals(ref.getItemId())) {
                return false;
              }
              if (Strings.isNullOrEmpty(Show.this.category)) {
                return true;
              }
              return null;
            }

            @Override
            public boolean accept(IjsItem item) {
              assert !Strings.isNullOrEmpty(Show.this.category) : "Expecting category";
              return Show.this.category.equals(item.getCategory());
            }
          };
        }
        // Every matching reference is resolved again by findItem; a reference whose item cannot be
        // loaded is dropped from the result.
        Iterable<? extends IjsItemRef> itemRefs = model.findItems(filter);
        ImmutableList.Builder<IjsItem> builder = ImmutableList.builder();
        for (IjsItemRef ref : itemRefs) {
          Optional<IjsItem> maybeItem = model.findItem(ref);
          if (maybeItem.isPresent()) {
            builder.add(maybeItem.get());
          }
        }
        items = builder.build();
      }
    }
    catch (IjsStorageAccessException ioe) {
      throw new OperationException("Can't load IJC schemas", ioe);
    }

    // list fetched items
    logger.progress("Printing items", 3, 4);
    logger.log("----");
    for (IjsItem item : items) {
      // For example, schema S, item I, name N, category C and description D are logged as
      // "S:I<tab>N; C; D"; null parts appear as "null".
      logger.log(item.getSchemaId() + ":" + item.getItemId() + "\t" + item.getName() + "; " + item.getCategory() + "; " + item.getDescription());
    }
    logger.log("----");

    logger.progress(items.size() + " item(s) fetched.", 4, 4);

    // The returned list is immutable and in the order the model gave the references.
    return items;
  }
}
