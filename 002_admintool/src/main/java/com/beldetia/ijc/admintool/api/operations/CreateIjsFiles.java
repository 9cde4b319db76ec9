/*
 * Writes one XML properties file (*.ijs) for each requested schema into an output directory.
 * execute checks the parameters and opens the schema model through IjsManager. It fills one
 * IjcProps builder with the database URL, the database user and password, and the IJC credentials.
 * Then, for each id in case-insensitive order, it looks up the schema item, sets that schema's
 * name and id on the same builder, and stores the built Properties as <schema name>.ijs. Ids that
 * are not found are logged and skipped. Files are written only when isApply() is set. The nested
 * Factory maps command-line options onto the setters.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Creates *.ijs files for the corresponding IJC schema ids.
 * 
 *
 * The apply method of this operation requires the following parameters to be set:
 * <pre>
 *   IjdbConfig    cfg    = ...
 *   OperationLogger logger = ...
 *   CreateIjsFiles  arch   = new CreateIjsFiles.Factory().getOperation();
 *
 *   arch.setSource(cfg.getUri());
 *   arch.setSourceUsr(cfg.getUsr());
 *   arch.setSourcePwd(cfg.getPwd());
 *   
 *   arch.setSchemaIds();
 *   arch.setOutputDirectory();
 *   
 *   arch.apply(logger);
 * </pre>
 * 
 */
public final class CreateIjsFiles extends StorageOperation<Void> {

  /**
   * Set by setSchemaIds in first-seen order, then replaced by execute with a case-insensitively
   * sorted copy.
   */
  private ImmutableList<String> schemaIds = null;
  private File outputDirectory = null;
  /**
   * The IJC credentials are stored only inside the generated files and are never used to connect;
   * renderCommandLine prints placeholders in their place.
   */
  private String ijcUsername = null;
  private String ijcPassword = null;
  
  private CreateIjsFiles(StorageOperation.Factory<CreateIjsFiles> factory) {
    super(factory);
  }

  /**
   * @return IJC schema ids
   */
  public ImmutableList<String> getSchemaIds() {
    return schemaIds;
  }

  /**
   * Sets the id-s of the schemas. The original order of the elements will be preserved,
   * duplicates are dropped.
   */
  public void setSchemaIds(String... schemaIds) {
    Preconditions.checkNotNull(schemaIds, "schemaIds");
    // A LinkedHashSet keeps the first occurrence of each id in input order; for example, ("b",
    // "a", "b") becomes [b, a]. An empty array is accepted here but is rejected later by execute.
    this.schemaIds = ImmutableList.copyOf(Sets.newLinkedHashSet(Arrays.asList(schemaIds)));
  }

  /**
   * @return output directory for the generated *.ijs files
   */
  public File getOutputDirectory() {
    return outputDirectory;
  }

  /**
   * Set desired output directory path.
   *
   * @param out output directory for the generated *.ijs files
   */
  public void setOutputDirectory(File out) {
    Preconditions.checkNotNull(out,"out");
    this.outputDirectory = out;
  }

  /**
   * @return IJC username
   */
  public String getIjcUsername() {
    return ijcUsername;
  }

  /**
   * @param ijcUsername IJC username
   */
  public void setIjcUsername(String ijcUsername) {
    this.ijcUsername = ijcUsername;
  }

  /**
   * @return IJC password
   */
  public String getIjcPassword() {
    return ijcPassword;
  }

  /**
   * @param ijcPassword IJC password
   */
  public void setIjcPassword(String ijcPassword) {
    this.ijcPassword = ijcPassword;
  }
  
  @Override
  protected Void execute(OperationLogger logger) throws OperationException {
    if (Strings.isNullOrEmpty(getSource())) {
      throw new OperationException("No 'source' database connection string.");
    }
    if (schemaIds == null || schemaIds.isEmpty()) {
      throw new OperationException("No IJC schema ID specified.");
    }
    // Requires the output path to be an existing directory before any connection is opened.
    if (!(outputDirectory.isDirectory() && outputDirectory.exists())) {
      throw new OperationException("No output directory: "+outputDirectory.getAbsolutePath());
    }
    logger.log("Generating *.ijs files for schemas with ID(s) \"" + schemaIds.toString() + "\"");
    logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied.");
    // One progress unit for the start, one for each schema found and one for Done. For example, 3
    // ids give 5 units; if one id is missing, Done reports 4 of 5, because a missing id reports no
    // step.
    final int totalWorkUnits = schemaIds.size()+2;
    int workUnitsDone = 1;
    logger.progress("Creating *.ijs files", workUnitsDone++,totalWorkUnits);

    final IjsModel model;
    try {
      logger.log("Connecting to database...");
      IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
      Optional<IjsModel> maybeSrcModel = manager.getSchemaModel();
      if (!maybeSrcModel.isPresent()) {
        throw new OperationException("There is no IJC schema in the database");
      }
      model = maybeSrcModel.get();
      logger.log("Database connection ready!");
    } catch (IjsStorageAccessException ioe) {
      throw new OperationException("Can't connect to database", ioe);
    }

    // One builder is shared by all schemas; only the schema name and id are overwritten on each
    // pass, so every file carries the same connection and credential settings.
    IjcProps ijcPropsBuilder = IjcProps.builder()
      .databaseUrl(getSource())
      .databaseUser(getSourceUsr())
      .databasePassword(getSourcePwd())
      .ijcUsername(getIjcUsername())
      .ijcPassword(getIjcPassword());
    
    int totalSchemaProcessed = 0;
    logger.log("----");
    // Sorting replaces the field, so the id order shown afterwards (and by renderCommandLine) is
    // case-insensitive; for example, [B, a] becomes [a, B].
    schemaIds = Ordering.from(String.CASE_INSENSITIVE_ORDER).immutableSortedCopy(schemaIds);
    
    for (String  sid : schemaIds) {
      Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(sid, sid));
      if (!maybeSchema.isPresent()) {
        logger.log("Schema with id \"" + sid + "\" not found!");
        continue;
      }
      IjsItem schema = maybeSchema.get();
      logger.log("Schema \"" + schema.getName() + "\" with id \"" + sid + "\" found" );
      
      ijcPropsBuilder.ijcSchemaName(schema.getName());
      ijcPropsBuilder.ijcSchemaId(schema.getSchemaId());
      
      // The file name comes from the schema's name rather than its id, and an existing file with
      // that name is overwritten.
      File ijsFile = new File(outputDirectory, schema.getName() + ".ijs");
      logger.progress("IJS schema \"" + sid + "\", generated file: " + ijsFile.getAbsolutePath(),workUnitsDone++, totalWorkUnits);

      if (isApply()) {
        Properties props = ijcPropsBuilder.build();
        // try-with-resources closes the stream even when writing fails; an IOException stops the
        // whole run, and files already written stay in place.
        try(FileOutputStream fos = new FileOutputStream(ijsFile)) {
          // storeToXML writes the properties as XML in UTF-8 encoding, with the given text as the
          // file's comment.
          props.storeToXML(fos, "Generated by IJC AdminTool, Sample Vendor Co.", Charsets.UTF_8.name());
        }
      catch (IOException ioe) {
        throw new OperationException("Can't create *.ijs file for " + sid, ioe);
      }
      // Incremented only in apply mode, so a dry run reports 0 files generated.
      totalSchemaProcessed++;
      }
      logger.log("----");
    }

    logger.log("Total " + totalSchemaProcessed+ " files generated");
    logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
    logger.log(" \n");
    logger.progress("Done", workUnitsDone++, totalWorkUnits);
    return null;
  }

  @Override
  protected void renderCommandLine(StringBuilder sb) throws OperationException {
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
    if (outputDirectory != null) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("-out ");
      sb.append('"').append(outputDirectory.getPath()).append('"');
    }

    if (!Strings.isNullOrEmpty(ijcUsername)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--ijc-username <usr>");

    }

    if (!Strings.isNullOrEmpty(ijcPassword)) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append("--ijc-password <pwd>");
    }
  }

  public static final class Factory extends StorageOperation.Factory<CreateIjsFiles> {

    @Override
    public String getOperationName() {
      return "createIJS";
    }

    @Override
    public String getOperationHint() {
      return "Creates *.ijs files for IJC schemas.";
    }

    @Override
    protected void collectCliOptions(Options options) {
      // Only -out is marked required; the schema ids are optional here, and execute rejects a run
      // with none.
      OptionBuilder.withArgName("usr");
      OptionBuilder.withDescription("Database username.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("database-user");
      Option dbUsername = OptionBuilder.create("dbu");
      options.addOption(dbUsername);

      OptionBuilder.withArgName("pwd");
      OptionBuilder.withDescription("Database password.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("database-password");
      Option dbPassword = OptionBuilder.create("dbp");
      options.addOption(dbPassword);

      OptionBuilder.withArgName("usr");
      OptionBuilder.withDescription("IJC username.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("ijc-username");
      Option ijcUsername = OptionBuilder.create("ijcu");
      options.addOption(ijcUsername);

      OptionBuilder.withArgName("pwd");
      OptionBuilder.withDescription("IJC password.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("ijc-password");
      Option ijcPassword = OptionBuilder.create("ijcp");
      options.addOption(ijcPassword);

      OptionBuilder.withArgName("id");
      OptionBuilder.withDescription("Comma separated list of IJC schema ids.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("schema-id");
      Option schemaId = OptionBuilder.create("sid");
      options.addOption(schemaId);

      OptionBuilder.withArgName("out");
      OptionBuilder.withDescription("Target directory for the created *.ijs files.");
      OptionBuilder.hasArg();
      OptionBuilder.withLongOpt("output");
      OptionBuilder.isRequired();
      Option out = OptionBuilder.create("out");
      options.addOption(out);      
    }

    @Override
    public CreateIjsFiles getOperation() {
      return new CreateIjsFiles(this);
    }

    @Override
    protected void setUpOperation(CommandLine cl, CreateIjsFiles op) {
      if (cl.hasOption("dbu")) {
        op.setSourceUsr(cl.getOptionValue("database-user"));
      }
      if (cl.hasOption("dbp")) {
        op.setSourcePwd(cl.getOptionValue("database-password"));
      }
      if (cl.hasOption("ijc-username")) {
        op.setIjcUsername(cl.getOptionValue("ijc-username"));
      }
      if (cl.hasOption("ijc-password")) {
        op.setIjcPassword(cl.getOptionValue("ijc-password"));
      }

      // The -sid value is split on commas into separate ids; an empty value is skipped, and
      // setSchemaIds removes duplicates.
      if (cl.hasOption("sid")) {
        String schemaIds = cl.getOptionValue("schema-id");
        if (!Strings.isNullOrEmpty(schemaIds)) {
          op.setSchemaIds(schemaIds.split(","));
        }
      }
      if (cl.hasOption("out")) {
        op.setOutputDirectory(new File(cl.getOptionValue("output")));
      }
    }
  }
    
}
