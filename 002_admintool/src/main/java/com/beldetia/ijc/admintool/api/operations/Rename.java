/*
 * Command-line operation that gives a new name to an IJC schema, or to one item inside it, in the
 * source database. The Factory requires a schema id and a new name, optionally takes an item id,
 * and hands them to the setters; renderCommandLine writes them back as options. execute validates
 * these fields, finds the target in the schema model and builds a renamed copy. The copy is
 * written with model.addItems only when isApply() is true, so without apply the run only logs. The
 * Void result is always null.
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

public final class Rename extends StorageOperation<Void> {
    
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Setters reject null; getters return null until the matching setter has been called.
     */
    public void setSchemaId(String schemaId) {
        this.schemaId = checkNotNull(schemaId, "schemaId");
    }

    public void setItemId(String itemId) {
        this.itemId = checkNotNull(itemId, "itemId");
    }

    public String getNewName() {
        return newName;
    }
    
    /**
     * Despite the parameter name, this sets the new name for whichever target execute selects,
     * schema or item.
     */
    public void setNewName(String schemaName) {
        this.newName = checkNotNull(schemaName, "schemaName");
    }

    @Override
    protected Void execute(final OperationLogger logger) throws OperationException {
        if (isNullOrEmpty(getSource())) {
            throw new OperationException("No 'source' database connection string.");
        }
        // These checks repeat what the Factory's required options enforce, because the setters can
        // also be called directly and accept empty strings.
        if (isNullOrEmpty(schemaId)) {
            throw new OperationException("No IJC schema ID specified.");
        }
        if (isNullOrEmpty(newName)) {
            throw new OperationException("No new name for the IJC schema specified.");
        }
        
        // With no item id, or an item id equal to the schema id, the schema itself is the target.
        // Example: "-sid S -n X" renames ref (S, S), while "-sid S -iid I -n X" renames ref (S,
        // I).
        final boolean isItSchema = itemId == null || schemaId.equals(itemId);

        final String toRenameType = isItSchema ? "schema" : "item";
        final String toRenameId = isItSchema ? schemaId : itemId;
        
        logger.progress("Rename operation");
        logger.log("Trying to rename " + toRenameType + " with ID \"" + toRenameId + "\"");
        logger.log("to new name: \"" + newName + "\"");
        logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied!");
        logger.log("----");

        final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
        final IjsModel model;
        IjsItem toRename;
        try {
            logger.progress("Searching for the source " + toRenameType);
            logger.log("Connecting to database...");
            final Optional<IjsModel> maybeSrcModel = manager.getSchemaModel();
            if (!maybeSrcModel.isPresent()) {
                throw new OperationException("There is no such a IJC " + toRenameType + " in the database");
            }
            model = maybeSrcModel.get();
            logger.log("Database connection ready!");

            logger.log("Searching for " + toRenameType + " to rename...");
            // The target is looked up by schema id plus target id, so an item id only matches
            // within the given schema.
            final Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(schemaId, toRenameId));
            if (!maybeSchema.isPresent()) {
                throw new OperationException("There is no IJC " + toRenameType + " with ID \"" + toRenameId + "\"");
            }
            toRename = maybeSchema.get();

            logger.log("IJC " + toRenameType + " with name \"" + toRename.getName() + "\" was found!");
        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't load IJC " + toRenameType, ioe);
        }
        
        // The old name is captured here because toRename is replaced by the renamed copy below.
        final String previousName = toRename.getName();
        logger.log("Renaming " + toRenameType + " \"" + previousName + "\" to new name \"" + newName + "\"");

        // The copy starts from the found item via copyOf and overrides only its name; the model
        // itself is not touched until the apply step.
        try {
            // rebuild the item with the new name
            toRename = IjsItem.builder()
                    .copyOf(toRename)
                    .name(newName)
                    .build();

            logger.log(toRenameType + " was successfully renamed!");
            logger.debug("Renamed " + toRenameType + " id: " + toRenameId);
        } catch (Exception ioe) {
            throw new OperationException("Can't rename new IJC " + toRenameType, ioe);
        }
    
        logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");

        // The only write to the model is addItems, guarded by isApply(). Without apply, the run
        // logs "Done" and returns null with the model unchanged.
        try {
            if (isApply()) {
                logger.progress("Renaming " + toRenameType, 1, 1);
                model.addItems(ImmutableList.of(toRename));
            }
            logger.progress("Done");
            return null;
        } catch (Exception ioe) {
            throw new OperationException("Can't rename " + toRenameType + "!", ioe);
        }
    }
    
    @Override
    protected void renderCommandLine(final StringBuilder sb) {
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

        if (!isNullOrEmpty(newName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-n ");
            sb.append('"').append(newName).append('"');
        }
    }

    //--------------------------------------------------------------------------
    public static final class Factory extends StorageOperation.Factory<Rename> {
        @Override
        public String getOperationName() {
            return "rename";
        }

        @Override
        public String getOperationHint() {
            return "Renames IJC item within the same db";
        }

        @Override
        protected void collectCliOptions(final Options options) {
                OptionBuilder.withArgName("id");
                OptionBuilder.withDescription("IJC schema id.");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("schema-id");
                OptionBuilder.isRequired();
                final Option schemaId = OptionBuilder.create("sid");
                options.addOption(schemaId);
                
                OptionBuilder.withArgName("id");
                OptionBuilder.withDescription("IJC item id");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("item-id");
                final Option itemId = OptionBuilder.create("iid");
                options.addOption(itemId);
                
                
                OptionBuilder.withArgName("name");
                OptionBuilder.withDescription("New IJC item name.");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("name");
                OptionBuilder.isRequired();
                final Option target = OptionBuilder.create("n");
                options.addOption(target);
        }

        @Override
        public Rename getOperation() {
            return new Rename(this);
        }

        @Override
        protected void setUpOperation(CommandLine cl, Rename op) {
            if (cl.hasOption("sid")) {
                op.setSchemaId(cl.getOptionValue("schema-id"));
            }
            if (cl.hasOption("iid")) {
                op.setItemId(cl.getOptionValue("item-id"));
            }
            if (cl.hasOption("n")) {
                op.setNewName(cl.getOptionValue("name"));
            }
        }
    }
    //-------------------------------------------------------------------------
    private String schemaId = null;
    private String itemId = null;
    private String newName = null;

    /**
     * Private so that instances come only from Factory.getOperation().
     */
    private Rename(StorageOperation.Factory<Rename> factory) {
        super(factory);
    }
}
