/*
 * Sets or removes the SECURITY_CONFIGURATION inventory item of one or more IJC schemas, as the
 * "security" admin-tool operation. The Factory maps command-line options onto the operation's
 * fields, and renderCommandLine turns those fields back into option text. execute checks the
 * fields, loads the schema model through IjsManager and resolves each schema id. It then either
 * collects the existing configurations to delete, or builds one new configuration per schema from
 * a string or a URL, encrypting XML content first. It logs a summary, and it writes to the model
 * only when isApply() is true.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;
import com.im.ijcs.api.util.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * This operation allows to configure security
 */
public final class Security extends StorageOperation<Void> {

  /**
   * Matches a trimmed first line such as <?xml version="1.0" encoding="UTF-8"?>, in any letter
   * case. It needs exactly two attributes, each either a version or a UTF-8 encoding, in either
   * order. A declaration with any other encoding, or with a standalone attribute, does not match,
   * so that content is not encrypted.
   */
  private static final Pattern XML_PATTERN = Pattern.compile("^<\\?xml\\s+(version=\"[0-9\\.]+\"\\s*|encoding=\"UTF-8\"\\s*){2}\\s*\\?>$", Pattern.CASE_INSENSITIVE);

  /**
   * Operation factory for this operation.
   */
  public static final class Factory extends StorageOperation.Factory<Security> {

    /** {@inheritDoc} */
    @Override
    public String getOperationName() {
      return "security";
    }

    /** {@inheritDoc} */
    @Override
    public String getOperationHint() {
      return "Sets a security configuration on an IJC schema";
    }

    /** {@inheritDoc} */
    @Override
    protected void collectCliOptions(Options options) {
      // OptionBuilder keeps its settings in static state that the next create call consumes and
      // clears, so each group of calls must stay together and end with its own create.
      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("IJC schema id");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("schema-id");
      OptionBuilder.isRequired();
      // The short name "sid" is paired with the long name "schema-id", and isRequired makes the
      // parser reject a command line that lacks this option.
      Option schemaId = OptionBuilder.create("sid");
      options.addOption(schemaId);

      OptionBuilder.withArgName("text");
      OptionBuilder.withDescription("Description of the security configuration");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("description");
      // create() with no argument gives this option only a long name, so it is given as
      // --description; the same holds for --security-config and --remove.
      Option description = OptionBuilder.create();
      options.addOption(description);

      OptionBuilder.withArgName("url");
      OptionBuilder.withDescription("Security config file URL");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("security-config");
      Option securityConfig = OptionBuilder.create();
      options.addOption(securityConfig);

      // Without hasArg this option is a plain flag, and setUpOperation only tests whether it is
      // present.
      OptionBuilder.withDescription("Remove security configuration");
      OptionBuilder.withLongOpt("remove");
      Option remove = OptionBuilder.create();
      options.addOption(remove);

    }

    /** {@inheritDoc} */
    @Override
    public Security getOperation() {
      return new Security(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void setUpOperation(CommandLine cl, Security op) {
      // commons-cli resolves an option by either its short or long name, so testing "sid" and
      // reading "schema-id" refer to the same option. For example, "a,,b" splits into "a", "",
      // "b": an empty id survives, but String.split drops trailing empty strings.
      if (cl.hasOption("sid")) {
        String schemaIds = cl.getOptionValue("schema-id");
        if (!Strings.isNullOrEmpty(schemaIds)) {
          op.setSchemaIds(schemaIds.split(","));
        }
      }
      if (cl.hasOption("description")) {
        op.setDescription(cl.getOptionValue("description"));
      }
      if (cl.hasOption("security-config")) {
        String value = cl.getOptionValue("security-config");
        try {
          // java.net.URL needs a known protocol, so a bare path such as "config.xml" throws
          // MalformedURLException, which is rethrown as an OperationException.
          URL url = new URL(value);
          op.setSecurityConfigUrl(url);
        }
        catch (MalformedURLException ex) {
          throw new OperationException("Invalid security config URL", ex);
        }

      }
      // Set unconditionally, so a missing flag also clears a remove value left on a reused
      // operation.
      op.setRemove(cl.hasOption("remove"));
    }
  }

  /** IJC schema IDs. */
  private ImmutableList<String> schemaIds = null;
  /** Security config URL. */
  private URL securityConfigUrl = null;
  /** Security config. */
  private String securityConfig = null;
  /** Description. */
  private String description = null;
  /** Remove security? */
  private boolean remove = false;

  /**
   * Creates a new <code>Security</code> operation.
   *
   * @param factory the factory that created this operation
   */
  private Security(StorageOperation.Factory<Security> factory) {
    super(factory);
  }

  /**
   * Gets the IJC schema IDs.
   *
   * @return the IJC schema IDs
   */
  public ImmutableList<String> getSchemaIds() {
    return schemaIds;
  }

  /**
   * Sets the IJC schema IDs.
   *
   * @param schemaIds the IJC schema IDs to set
   */
  public void setSchemaIds(String... schemaIds) {
    // Passing through a LinkedHashSet drops duplicates and keeps first-seen order: ("b", "a", "b")
    // becomes [b, a]. A null array throws NullPointerException.
    this.schemaIds = ImmutableList.copyOf(Sets.newLinkedHashSet(Arrays.asList(Preconditions.checkNotNull(schemaIds, "schemaIds"))));

  }

  /**
   *  Gets description of security configuration.
   *
   * @return description the  description of security configuration
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets description of security configuration.
   *
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description =  Preconditions.checkNotNull(description, "description");
  }

  /**
   * Gets security config.
   *
   * @return the security config.
   */
  public String getSecurityConfig() {
    return securityConfig;
  }

  /**
   * Sets the security config.
   *
   * @param securityConfig the securityConfig to set
   */
  public void setSecurityConfig(String securityConfig) {
    // No command-line option fills this field; only this setter does. When it is non-empty,
    // execute uses it in preference to securityConfigUrl.
    this.securityConfig =  Preconditions.checkNotNull(securityConfig, "securityConfig");
  }
  /**
   * Gets security config URL.
   *
   * @return the security config URL.
   */
  public URL getSecurityConfigUrl() {
    return securityConfigUrl;
  }

  /**
   * Sets the security config URL.
   *
   * @param securityConfigUrl the securityConfigUrl to set
   */
  public void setSecurityConfigUrl(URL securityConfigUrl) {
    this.securityConfigUrl =  Preconditions.checkNotNull(securityConfigUrl, "securityConfigUrl");
  }

  /**
   * Returns <code>true</code> if the security should be removed;
   * <code>false</code> otherwise.
   *
   * @return <code>true</code> if the security should be removed;
   *         <code>false</code> otherwise
   */
  public boolean isRemove() {
    return remove;
  }

  /**
   * Sets whether the security should be removed or not.
   *
   * @param remove <code>true</code> to remove the security;
   *               <code>false</code> to update the security
   */
  public void setRemove(boolean remove) {
    this.remove = remove;
  }

  /** Restores the defaults. */
  public void resetSettings() {
    // Clears every field, so the operation again fails execute's checks until a schema id and
    // either a configuration or remove are set.
    schemaIds = null;
    securityConfigUrl = null;
    securityConfig = null;
    description = null;
    remove = false;
  }

  /** {@inheritDoc} */
  @Override
  protected void renderCommandLine(StringBuilder sb) throws OperationException {
    // Each part adds a leading space only when the builder already has text. With ids [a, b],
    // description x and remove set, an empty builder becomes: -sid a,b --description "x" --remove.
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

    if (description != null) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--description \"").append(description).append('"');
    }

    if (securityConfigUrl != null) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--security-config \"").append(securityConfigUrl.toExternalForm()).append('"');
    }

    if (remove) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--remove");

    }
  }

  /** {@inheritDoc} */
  @Override
  protected Void execute(OperationLogger logger) throws OperationException {
    // These checks run before any connection is opened, so a bad setup fails without touching the
    // database.
    if (Strings.isNullOrEmpty(getSource())) {
      throw new OperationException("No 'source' database connection set.");
    }
    if (schemaIds == null || schemaIds.isEmpty()) {
      throw new OperationException("No IJC schema ID specified.");
    }
    // remove and a new configuration exclude each other: remove needs neither a string nor a URL,
    // and update needs at least one of them.
    if (remove) {
      if (!Strings.isNullOrEmpty(securityConfig) || securityConfigUrl != null){
        throw new OperationException("Won't remove security when new security configuration is specified.");
      }
    }
    else {
      if (Strings.isNullOrEmpty(securityConfig) && securityConfigUrl == null){
        throw new OperationException("No security configuration specified.");
      }
    }
    logger.progress((remove ? "Removing" : "Updating") + " security configuration");
    logger.log((remove ? "Removing" : "Updating") + " security configuration");
    logger.log("in schema(s) with ID(s) \"" + schemaIds.toString() + "\"");
    // Everything up to the final isApply() block only reads and logs, so with apply off the run
    // reports what would change without writing anything.
    logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied.");

    IjsModel model;

    try {
      logger.log("Connecting to database...");
      // Initialize
      logger.progress("Loading schema model");
      // The model loaded here is used for every later lookup and for the final writes.
      IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
      Optional<IjsModel> optional = manager.getSchemaModel();
      if (!optional.isPresent()) {
        throw new OperationException("There is no IJC schema in the database");
      }
      model = optional.get();
      logger.log("Database connection ready!");
    }
    catch (IjsStorageAccessException ioe) {
      throw new OperationException("Can't load IJC schema", ioe);
    }

    //load all schemas
    ImmutableSet<IjsItem> schemas;
    try {
      logger.progress("Loading IJC schemas");
      logger.log("Loading schemas...");
      ImmutableSet.Builder<IjsItem> builder = ImmutableSet.builder();
      // Reassigns the field itself, so a later renderCommandLine shows the ids sorted
      // case-insensitively: [b, A] becomes [A, b].
      schemaIds = Ordering.from(String.CASE_INSENSITIVE_ORDER).immutableSortedCopy(schemaIds);
      for (String sid : schemaIds) {
        // Passes the schema id as both arguments of the item reference. An id with no item is
        // logged and skipped, so if no id is found, schemas is empty and nothing is deleted or
        // created.
        Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(sid, sid));
        if (maybeSchema.isPresent()) {
          IjsItem schema = maybeSchema.get();
          logger.log("Schema \"" + schema.getName() + "\" with ID \"" + sid + "\" found.");
          builder.add(schema);
        }
        else {
          logger.log("No schema with ID \"" + sid + "\" found! -> ignoring");
        }
      }
      schemas = builder.build();
    }
    catch (IjsStorageAccessException ioe) {
      throw new OperationException("Can't load IJC schema inventory", ioe);
    }

    ImmutableSet<IjsInventoryItem> updates = null;
    ImmutableSet<IjsInventoryItem> deletes = null;

    logger.log("----");
    logger.progress("Collecting security configurations...");
    // Exactly one of deletes and updates is built; the other stays null. The summary blocks and
    // the write blocks rely on this.
    if (remove) {
      //collect all existing securities to delete
      ImmutableSet.Builder<IjsInventoryItem> builder = ImmutableSet.builder();

      for (IjsItem schema : schemas) {
        logger.log("Loading security configuration for schema \"" + schema.getName() + "\"...");
        // The reference has a null third argument and type SECURITY_CONFIGURATION; a schema
        // without such an item is logged and left out of deletes.
        IjsInventoryItemRef configRef = IjsInventoryItemRef.get(schema.getSchemaId(), schema.getItemId(), null, "SECURITY_CONFIGURATION");
        Optional<IjsInventoryItem> config = model.findInventoryItem(configRef);
        if (config.isPresent()) {
          builder.add(config.get());
          logger.log("Security configuration for schema \"" + schema.getName() + "\" loaded!");
        }
        else {
          logger.log("No security configuration found in schema: " + schema.getSchemaId());
        }
        logger.log("----");
      }
      deletes = builder.build();
    }
    else {
      logger.log("Creating security configurations to be applied...");
      //create a new security configuration for every schema
      ImmutableSet.Builder<IjsInventoryItem> builder = ImmutableSet.builder();
      String newSecurityConfig;
      // An empty string counts as unset here, so the URL is read instead; execute's checks make
      // sure one of the two is present.
      if (!Strings.isNullOrEmpty(securityConfig)){
        newSecurityConfig = securityConfig;
      }
      else {
        //URL
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          // Reads the whole resource into memory and decodes it as UTF-8, whatever encoding the
          // XML declaration names.
          Resources.copy(securityConfigUrl, baos);
          newSecurityConfig = baos.toString(Charsets.UTF_8.name());
        }
        catch (IOException ioe) {
          throw new OperationException("Can't read security configuration: " + securityConfigUrl.toExternalForm(), ioe);
        }
      }

      // Takes the first line that is not blank after trimming. Content made only of spaces and
      // newlines yields null and is rejected as corrupted. For example, "\n  <?xml version=\"1.0\"
      // encoding=\"UTF-8\"?>\n<a/>" gives the declaration line.
      String firstLine = Iterables.getFirst(Splitter.on('\n').trimResults().omitEmptyStrings().split(newSecurityConfig), null);
      if(firstLine == null){
        throw new OperationException("Corrupted security configuration:\n" + newSecurityConfig + "\n");
      }

      // Only content whose first line is an XML declaration is encrypted; any other content is
      // stored exactly as read.
      if(XML_PATTERN.matcher(firstLine).matches()){
        logger.log("Encrypting new security configuration");
        try {
          newSecurityConfig = CryptoUtils.encrypt(newSecurityConfig);
        }
        catch (CryptoUtils.CryptoException encryptionEx) {
          logger.log("The security configuration encryption failed.");
          // The failure is wrapped in an unchecked RuntimeException, so it propagates as that
          // exception rather than as an OperationException.
          throw new RuntimeException(encryptionEx);
        }
      }

      for (IjsItem schema : schemas) {
        logger.log("Creating security configuration for schema \"" + schema.getName() + "\" with ID \"" + schema.getSchemaId() + "\"...");

        // The same content goes to every selected schema. The description stays null unless it was
        // set.
        IjsInventoryItem config = IjsInventoryItem.builder().identifiedBy(schema).type("SECURITY_CONFIGURATION").description(description).content(newSecurityConfig).build();
        builder.add(config);
        logger.log("Security configuration for schema " + schema.getName() + " was successfully created!");
      }
      updates = builder.build();
    }


    // The summaries are logged before the writes below, and they report the apply setting rather
    // than the outcome of any write.
    if (deletes != null && !deletes.isEmpty()) {
      logger.log("----");
      logger.log("Printing deleted securities...");
      logger.progress("Printing deleted securities...");
      for (IjsInventoryItemRef iRef : deletes) {
        logger.log("Schema ID: " + iRef.getSchemaItem().getSchemaId() + "\t" + "security ID: " + iRef.getSchemaItem().getItemId());
      }

      logger.log("----");
      logger.log("Total " + deletes.size() + " schema security configurations deleted");
      logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
      logger.log(" \n");
    }

    if (updates != null && !updates.isEmpty()) {
      logger.log("----");
      logger.log("Printing updated securities...");
      logger.progress("Printing updated securities...");
      for (IjsInventoryItem iItem : updates) {
        logger.log("Schema ID: " + iItem.getSchemaItem().getSchemaId() + "\t" + "security ID: " + iItem.getSchemaItem().getItemId());
      }

      logger.log("----");
      logger.log("Total " + updates.size() + " schema security configurations updated");
      logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
      logger.log(" \n");
    }

    // With isApply() false the method returns after logging. Since only one of the two sets is
    // non-null, only one of the loops runs, and workUnitsDone is shared only in form.
    if (isApply()) {
      int workUnitsDone = 0;
      if(deletes !=null){
        int totalWorkUnits = deletes.size() * 2;

        logger.progress("Removing security configurations", workUnitsDone++, totalWorkUnits);
        for (IjsInventoryItemRef chunk : deletes) {
          logger.progress("Removing security configurations", workUnitsDone++, totalWorkUnits);
          List<IjsInventoryItemRef> toDelete = new ArrayList<>();
          toDelete.add(chunk);
          // Each item is removed in its own single-element call, so a storage failure part way
          // through leaves the earlier removals in place.
          model.removeInventoryItems(toDelete);
          logger.progress("Removing security configurations", workUnitsDone++, totalWorkUnits);
        }
      }

      if(updates !=null){
        int totalWorkUnits = updates.size() * 2;

        logger.progress("Saving security configurations", workUnitsDone++, totalWorkUnits);
        for (IjsInventoryItem chunk : updates) {
          logger.progress("Saving security configurations", workUnitsDone++, totalWorkUnits);
          List<IjsInventoryItem> toUpdate = new ArrayList<>();
          toUpdate.add(chunk);
          // Each new configuration is added in its own call, with the same one-at-a-time effect as
          // the removals above.
          model.addInventoryItems(toUpdate);
          logger.progress("Saving security configurations", workUnitsDone++, totalWorkUnits);
        }
      }
    }

    // The operation's result type is Void, so it returns null whether or not anything was written.
    return null;
  }

}
