package com.beldetia.ijc.admintool.spi;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Options for the operations accessing the IJC's storage layer directly. It makes specifying the parameters to connect
 * to the database uniform.
 * 
 * @param <R> the output type of the operation
 */
public abstract class StorageOperation<R> extends Operation<R> {
    
    /**
     * A factory class for {@link StorageOperation}s, that provides the logic for handling the parameters
     * for connecting to the database.
     * 
     * @param <T> the type of the operation that will be created
     */
    public static abstract class Factory<T extends StorageOperation<?>> implements OperationFactory<T> {
        
        protected Factory() {
        }
        
        /**
         * Called by the base class, so that subclasses can provide their own parameters in addition to the database
         * connection parameters.
         * @param options the options to add
         */
        
        protected abstract void collectCliOptions(Options options);
        
        //final so that subclasses don't need to worry about the storage layer only adding their own arguments.
        @Override
        public final Options getCliOptions() {
            // A new Options is built on each call, so callers may add to it without affecting
            // later calls.
            Options options = new Options();
            
            OptionBuilder.withArgName("jdbc-url");
            OptionBuilder.withDescription("Source database JDBC connect string.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("source");
            // Only -s/--source is required, so the second parse fails without it. User and
            // password are optional.
            OptionBuilder.isRequired();
            Option source = OptionBuilder.create("s");
            options.addOption(source);

            OptionBuilder.withArgName("usr");
            OptionBuilder.withDescription("Database username.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("source-user");
            Option username = OptionBuilder.create("u");
            options.addOption(username);

            OptionBuilder.withArgName("pwd");
            OptionBuilder.withDescription("Database password.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("source-password");
            Option password = OptionBuilder.create("p");
            options.addOption(password);

            // --apply has no short name and no argument. Without it, the operation only prints the
            // changes.
            OptionBuilder.withDescription("Apply changes to the DB, otherwise only print changes.");
            OptionBuilder.withLongOpt("apply");
            Option apply = OptionBuilder.create();
            options.addOption(apply);
            
            // Subclass options are added after the connection options.
            collectCliOptions(options);
            return options;
        }
        
        /**
         * Sets up the operation based on the parsed command line argument. The base class already read and set the
         * arguments for connecting to the database, so subclasses need to handle <i>only additional</i> arguments.
         * @param cl the command line
         * @param operation the operation in question
         */
        protected abstract void setUpOperation(CommandLine cl, T operation);
        
        @SuppressWarnings("unchecked")
        @Override
        public final T getOperation(CommandLine cl) {
            T op = getOperation();
            
            // The short and long names refer to the same option, so checking "s" and reading
            // "source" agree. The guard avoids passing null to the setter, which would throw.
            if (cl.hasOption("s")) {
                op.setSource(cl.getOptionValue("source"));
            }
            if (cl.hasOption("u")) {
                op.setSourceUsr(cl.getOptionValue("source-user"));
            }
            if (cl.hasOption("p")) {
                op.setSourcePwd(cl.getOptionValue("source-password"));
            }
            // apply is always set, and is false when the flag is absent.
            op.setApply(cl.hasOption("apply"));
            
            // This runs after the connection fields are set, so subclass setup can read them.
            setUpOperation(cl, op);
            
            return op;
        }
        
    }

    protected StorageOperation(Factory<? extends StorageOperation<R>> factory) {
        super(factory);
    }


    public final String getSource() {
        return jdbcUrl;
    }

    public final void setSource(String jdbcUrl) {
        this.jdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl");
    }

    public final String getSourceUsr() {
        return jdbcUsr;
    }

    public final void setSourceUsr(String jdbcUsr) {
        this.jdbcUsr = Preconditions.checkNotNull(jdbcUsr, "jdbcUsr");
    }

    public final String getSourcePwd() {
        return jdbcPwd;
    }

    public final void setSourcePwd(String jdbcPwd) {
        this.jdbcPwd = Preconditions.checkNotNull(jdbcPwd, "jdbcPwd");
    }

    public final boolean isApply() {
        return apply;
    }

    public final void setApply(boolean apply) {
        this.apply = apply;
    }
    
    //final so that subclasses cannont overwrite
    @Override
    protected final String renderCommandLine() throws OperationException {
        StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(jdbcUrl)) {
            //only placeholders are rendered, not the actual connection values
            sb.append("-s <url>");
        }
        // A separating space is added only after an earlier part. For example, url and apply set
        // gives "-s <url> --apply".
        if (!Strings.isNullOrEmpty(jdbcUsr)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-u <usr>");
        }
        if (!Strings.isNullOrEmpty(jdbcPwd)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-p <pwd>");
        }
        if (apply) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("--apply");
        }
        // The subclass appends to the same buffer after the base part. It needs its own leading
        // space when the buffer is not empty.
        renderCommandLine(sb);
        return sb.toString();
    }
    
    /**
     * Called by the super class, so that subclasses can render the command line parameters pertaining to their
     * operations.
     * 
     * @param buffer the buffer to write the parameters to.
     * @throws OperationException when an exception occurs while rendering the command line
     */
    protected abstract void renderCommandLine(StringBuilder buffer) throws OperationException;
    
    /**
     * These stay null until set, so the getters return null when the matching option was not
     * given.
     */
    private String jdbcUrl = null;
    private String jdbcUsr = null;
    private String jdbcPwd = null;
    private boolean apply = false;
    
}
