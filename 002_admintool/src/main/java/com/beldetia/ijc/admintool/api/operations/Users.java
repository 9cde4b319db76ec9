/*
 * Lists IJC users from the source database, narrowed by an optional schema ID and an optional
 * username that the nested factory reads from -sid and -n. Execute picks one of four user filters
 * depending on which of the two values are set. It copies the matching users into an immutable
 * list, logs them as a tab-separated table, and returns that list. Progress is reported against a
 * fixed count of five steps, and renderCommandLine writes the same two options back in
 * command-line form.
 */
package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsUsersFilter;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Collect IJC users.
 *
 */
public final class Users extends StorageOperation<List<? extends IjsUserRef>> {

    /**
     * Both criteria are optional; a null or empty value means that criterion is not applied.
     */
    private String schemaId = null;
    private String userName = null;

    private Users(final StorageOperation.Factory<Users> factory) {
        super(factory);
    }

    public void setSchemaId(final String schemaId) {
        // Unlike setUserName, this setter rejects null. An empty string is still accepted, and
        // execute treats it as unset.
        this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @Override
    protected void renderCommandLine(final StringBuilder sb) throws OperationException {
        // Each option is appended only when it is non-empty, with a leading space if text already
        // exists. Schema "S1" and user "bob" give "-sid S1 -n bob".
        if (!Strings.isNullOrEmpty(schemaId)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-sid ");
            sb.append(schemaId);
        }
        if (!Strings.isNullOrEmpty(userName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-n ");
            sb.append(userName);
        }
    }

    @Override
    protected List<? extends IjsUserRef> execute(final OperationLogger logger) throws OperationException {

        // Only the source connection is required; with no filters set, the users of every schema
        // are listed.
        if (Strings.isNullOrEmpty(getSource())) {
            throw new OperationException("No \'source\' database connection set.");
        }

        //getting IJC users
        final int totalWorkUnits = 5;
        logger.progress("Fetching IJC users", 1, totalWorkUnits);

        // Records which of the four queries ran so it can be printed in the table header.
        String operation = null; //for details of operation
        ImmutableList<IjsUserRef> users = null;
        try {
            //get managers and models
            final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
            final Optional<IjsModel> optional = manager.getSchemaModel();
            if (optional.isPresent()) {
                logger.progress("Getting model", 2, totalWorkUnits);
                final IjsModel model = optional.get();
                final Iterable<? extends IjsUser> usrs;

                logger.progress("Loading users", 3, totalWorkUnits);
                // When both values are set, the single-user filter selects at most one user for
                // that schema and name.
                if (!Strings.isNullOrEmpty(userName) && !Strings.isNullOrEmpty(schemaId)) {
                    //isSingle
                    usrs = model.findUsers(IjsUsersFilter.singleUser(schemaId, userName));
                    operation = "0-1 IjsUser items";
                } else if (!Strings.isNullOrEmpty(schemaId)) {
                    //getForSchema
                    usrs = model.findUsers(IjsUsersFilter.sameSchema(schemaId));
                    operation = "0-N IjsUser items (all same schema ID)";
                } else if (!Strings.isNullOrEmpty(userName)) {
                    //byUserName
                    usrs = model.findUsers(IjsUsersFilter.any(new IjsUsersFilter() {
                        @Override
                        public boolean accept(final IjsUser user) {
                            return user.getUsername().equals(userName);
                        }
                    }));
                    operation = "0-N IjsUser items (all same username)";
                } else {
                    //getAll
                    usrs = model.findUsers(IjsUsersFilter.any());
                    operation = "0-N IjsUser items (all users in all schemas)";
                }

                // fetch IjsUser items
                final ImmutableList.Builder<IjsUserRef> b = ImmutableList.builder();
                // Copying into an ImmutableList gives one fixed snapshot that is both printed and
                // returned.
                for (final IjsUser u : usrs) {
                    b.add(u);
                }
                users = b.build();

            } else {
                // A database without a schema model is reported as an error rather than returning
                // an empty list.
                throw new OperationException("There is no IJC schema in the database");
            }
        } catch (IjsStorageAccessException ioe) {
            throw new OperationException("Can't load IJC users", ioe);
        }

        //Print returned items
        logger.progress("Printing users", 4, totalWorkUnits);
        // The header columns match the rows below: username, then schema ID, separated by a tab.
        logger.log("-n\t-sid\t" + "Operation type: " + operation);
        logger.log("---------------------------------------------------------------------------------------");
        for (final IjsUserRef u : users) {
            logger.log(u.getUsername() + "\t" + u.getSchemaRef().getSchemaId());
        }
        logger.log("---------------------------------------------------------------------------------------");
        logger.progress("Done", 5, totalWorkUnits);
        return users;
    }

    public static final class Factory extends StorageOperation.Factory<Users> {

        public Factory() {
            super();
        }

        @Override
        public String getOperationName() {
            return "users";
        }

        @Override
        public String getOperationHint() {
            return "Shows IJC schema users";
        }

        @Override
        protected void collectCliOptions(final Options options) {
            {
                // OptionBuilder holds static state, so each block must finish with create(), which
                // builds its option and resets the builder before the next one starts. Neither
                // option is required.
                OptionBuilder.withArgName("id");
                OptionBuilder.withDescription("IJC schema id");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("schema-id");
                final Option schemaId = OptionBuilder.create("sid");
                options.addOption(schemaId);
            }
            {
                OptionBuilder.withArgName("username");
                OptionBuilder.withDescription("IJC user name");
                OptionBuilder.hasArg();
                OptionBuilder.withLongOpt("username");
                final Option userName = OptionBuilder.create("n");
                options.addOption(userName);
            }
        }

        @Override
        public Users getOperation() {
            return new Users(this);
        }

        @Override
        protected void setUpOperation(final CommandLine cl, final Users op) {
            // Presence is tested with the short names and values are read with the long names;
            // commons-cli resolves both to the same option.
            if (cl.hasOption("sid")) {
                op.setSchemaId(cl.getOptionValue("schema-id"));
            }
            if (cl.hasOption("n")) {
                op.setUserName(cl.getOptionValue("username"));
            }
        }
    }

}
