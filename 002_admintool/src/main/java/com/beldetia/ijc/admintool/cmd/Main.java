/*
 * Parses the command line twice: first with only the general options, to choose between printing
 * the version, printing general help, printing help for one command, or running a command. To run
 * a command, the factory whose name matches the first argument is looked up in
 * Operations.getDefault(). Its options are merged with the general ones and the full arguments are
 * parsed again. The resulting operation runs with an observer that forwards to the slf4j ROOT
 * logger, and main blocks until it finishes. A parse failure prints the message and that command's
 * help.
 */
package com.beldetia.ijc.admintool.cmd;

import com.beldetia.ijc.admintool.api.Observer;
import com.beldetia.ijc.admintool.api.Operations;
import com.beldetia.ijc.admintool.spi.Operation;
import com.beldetia.ijc.admintool.spi.OperationFactory;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.logging.LogManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point of the command line administration tool.
 */
public final class Main {

    /**
     * The application name to be used in the message of {@link org.apache.commons.cli.HelpFormatter}.
     */
    public static final String APP_NAME_FOR_CLI = "ijcadmin";

    /**
     * Application entry point.
     * 
     * @param args command-line arguments
     * @throws Exception Any exception not handled by a client module will cause this method to throw unhandled 
     * exception. 
     */
    public static void main(String[] args) throws Exception {
        //configure logging
        try (
            InputStream is = Main.class.getResourceAsStream("jdk-logging.properties");
        ) {
            // Runs before any parsing, so all later log output follows this configuration.
            LogManager.getLogManager().readConfiguration(is);
        }
        
        GnuParser parser = new GnuParser();
        
        // With stopAtNonOption true, parsing ends at the first argument that is not a general
        // option, so a command's own options stay in getArgs() instead of failing; e.g. "--verbose
        // sync -s url" gives commands [sync, -s, url].
        CommandLine cl = parser.parse(getDefaultOptions(), args, true);
        ImmutableList<String> commands = ImmutableList.copyOf(cl.getArgs());
        
        // The version check comes first, so "-v sync" only prints the version and never runs sync.
        if (cl.hasOption("version")) {
            String version = getVersion();
            if (Strings.isNullOrEmpty(version)) {
                System.out.println(APP_NAME_FOR_CLI + " version unknown");
            } else {
                System.out.println(APP_NAME_FOR_CLI + " version " + version);
            }
        
        } else if (commands.isEmpty()) {
            printDefaultHelp();

        } else if ("help".equals(commands.get(0))) {
            OperationFactory<? extends Operation<?>> factory = null;
            // Both "help" alone and "help <unknown>" leave factory null and fall back to general
            // help; names are matched case-sensitively.
            if (commands.size() > 1) {
                for (OperationFactory<? extends Operation<?>> o: Operations.getDefault().getFactories()) {
                    if (o.getOperationName().equals(commands.get(1))) {
                        factory = o;
                        break;
                    }
                }
            }
            if (factory != null) {
                printOperationHelp(factory);
            } else {
                printDefaultHelp();
            }
            
        } else {
            OperationFactory<? extends Operation<?>> factory = null;
            Collection<? extends OperationFactory<? extends Operation<?>>> operations = Operations.getDefault().getFactories();
            // Takes the first factory whose name equals the argument exactly; if two factories
            // share a name, iteration order decides which one wins.
            for (OperationFactory<? extends Operation<?>> o : operations) {
                if (o.getOperationName().equals(commands.get(0))) {
                    factory = o;
                    break;
                }
            }
            if (factory != null) {
                try {
                    Options options = factory.getCliOptions();
                    //ensure the general options are also included
                    for (Object o: getDefaultOptions().getOptions()) {
                        options.addOption((Option)o);
                    }
                    // The second parse sees all arguments with stopAtNonOption false, so an
                    // unknown option or a missing required one throws ParseException, which is
                    // caught below; the command name itself remains a plain argument.
                    CommandLine cli = parser.parse(options, args, false);
                    Operation<?> operation = factory.getOperation(cli);
                    // Verbosity is read from the first parse, which already saw --verbose if it
                    // came before the command.
                    Future<?> f = Operations.getDefault().run(operation, new Slf4jObserver(), cl.hasOption("verbose"));
                    // Blocks until the operation ends; a failure inside it escapes main as the
                    // exception thrown by get.
                    f.get();
                } catch (ParseException ex) {
                    System.out.println(ex.getMessage());
                    printOperationHelp(factory);
                }
                
            } else {
                //unknown command
                printDefaultHelp();
            }
        }
    }

    private static final class Slf4jObserver implements Observer {

        public Slf4jObserver() {
        }

        @Override
        public void log(String message) {
            LoggerFactory.getLogger("ROOT").info(message);
        }

        @Override
        public void progress(String message, int units, int totalUnits) {
            // Example: "Copying", 3, 10 logs "Copying [3/10]"; a null or empty message logs just
            // "[3/10]".
            Logger logger = LoggerFactory.getLogger("ROOT");
            if (Strings.isNullOrEmpty(message)) {
                logger.info("[" + units + "/" + totalUnits + "]");
            } else {
                logger.info(message + " [" + units + "/" + totalUnits + "]");
            }
        }

        @Override
        public void progress(String message) {
            Logger logger = LoggerFactory.getLogger("ROOT");
            if (Strings.isNullOrEmpty(message)) {
                // "[-/-]" marks progress whose total is unknown.
                logger.info("[-/-]");
            } else {
                logger.info(message + " [-/-]");
            }
        }

    }

    /**
     * Builds a fresh Options on every call. OptionBuilder keeps static state that each create()
     * consumes, so every with... call must come right before the create() it configures.
     */
    private static Options getDefaultOptions() {
        OptionBuilder.withLongOpt("version");
        OptionBuilder.withDescription("Show version of the tool.");
        Option version = OptionBuilder.create("v");
        
        OptionBuilder.withLongOpt("verbose");
        OptionBuilder.withDescription("Print extra detailed information.");
        // --verbose has only a long name, no short one.
        Option verbose = OptionBuilder.create();

        Options options = new Options();
        options.addOption(version);
        options.addOption(verbose);
        return options;
    }

    private static void printDefaultHelp() {
        StringBuilder sb = new StringBuilder();
        Collection<? extends OperationFactory<? extends Operation<?>>> factories = Operations.getDefault().getFactories();
        
        // Sorted ignoring case, so "Backup" and "apply" list as apply, Backup.
        ImmutableList<? extends OperationFactory<? extends Operation<?>>> alphabetical = Ordering.from(new Comparator<OperationFactory<? extends Operation<?>>>() {
            @Override
            public int compare(OperationFactory<? extends Operation<?>> o1, OperationFactory<? extends Operation<?>> o2) {
                return o1.getOperationName().compareToIgnoreCase(o2.getOperationName());
            }
        }).immutableSortedCopy(factories);
        
        for (OperationFactory<? extends Operation<?>> f: alphabetical) {
            sb.append(".\t");
            // Pads names to 15 characters to line up the hints; a longer name is left whole and
            // pushes its hint right.
            sb.append(Strings.padEnd(f.getOperationName(), 15, ' '));
            sb.append("\t");
            sb.append(f.getOperationHint());
            sb.append("\n");
        }
        
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
            APP_NAME_FOR_CLI + " [-v|--version] [--verbose] <command> [<args>]",
            "\nGeneral options:\n",
            getDefaultOptions(), 
            "\nThe most commonly used commands:\n.\n" 
            + sb.toString() 
            + ".\nSee '" + APP_NAME_FOR_CLI + " help <command>' "
            + "for more information on a specific command.");
    }

    private static void printOperationHelp(OperationFactory<? extends Operation<?>> factory) {
        Options operationOptions = factory.getCliOptions();
        HelpFormatter formatter = new HelpFormatter();
        // With autoUsage true, the usage generated from the command's options is printed; the
        // general options are not shown here.
        formatter.printHelp(
            APP_NAME_FOR_CLI + " " + factory.getOperationName(),
            "\nValid options:", 
            operationOptions, 
            "", 
            true);
    }
    
    /**
     * Returns null when the resource cannot be read or has no project.version key; main then
     * prints "version unknown".
     */
    private static String getVersion() {
        try {
            InputStream is = Main.class.getResourceAsStream("version-info.properties");
            try {
                Properties versionInfo = new Properties();
                versionInfo.load(is);
                return versionInfo.getProperty("project.version");
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            //it's OK, just return null
            LoggerFactory.getLogger(Main.class.getName()).info(null, ioe);
            return null;
        }
    }
    
}
