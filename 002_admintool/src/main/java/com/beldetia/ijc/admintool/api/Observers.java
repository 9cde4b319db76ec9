/*
 * Factory methods that build Observer implementations. One discards everything; the other three
 * turn log and progress calls into lines on a PrintStream, an SLF4J logger or a java.util.logging
 * logger. All three writing variants use one format: progress with counts appends "[progress/max]"
 * to the activity, progress without counts appends "[-/-]", and a null or empty activity leaves
 * only the bracket.
 */
package com.beldetia.ijc.admintool.api;

import com.google.common.base.Strings;

import java.io.PrintStream;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Observers {
    
    public static Observer empty() {
	return new Observer() {
	    @Override
	    public void log(String msg) {
		// do nothing
	    }

	    @Override
	    public void progress(String activity, int progress, int max) {
		// do nothing
	    }

	    @Override
	    public void progress(String activity) {
		// do nothing
	    }
	};
    }
    
    public static Observer simple(final PrintStream ps) {
	return new Observer() {
	    @Override
	    public void log(String msg) {
		ps.println(msg);
	    }

	    @Override
	    public void progress(String activity, int progress, int max) {
		// Example: activity "Copy", progress 3 and max 10 print "Copy [3/10]"; a null activity
		// prints "[3/10]".
		if (Strings.isNullOrEmpty(activity)) {
		    ps.println("[" + progress + "/" + max + "]");
		} else {
		    ps.println(activity + " [" + progress + "/" + max + "]");
		}
	    }

	    @Override
	    public void progress(String activity) {
		if (Strings.isNullOrEmpty(activity)) {
		    ps.println("[-/-]");
		} else {
		    ps.println(activity + " [-/-]");
		}
	    }
	};
    }
    
    public static Observer simple() {
	return simple(System.out);
    }

    public static Observer slf4jLogging(final Logger logger) {
	return new Observer() {
	    @Override
	    public void log(String msg) {
		logger.info(msg);
	    }

	    @Override
	    public void progress(String activity, int progress, int max) {
		if (Strings.isNullOrEmpty(activity)) {
		    logger.info("[" + progress + "/" + max + "]");
		} else {
		    logger.info(activity + " [" + progress + "/" + max + "]");
		}
	    }

	    @Override
	    public void progress(String activity) {
		if (Strings.isNullOrEmpty(activity)) {
		    logger.info("[-/-]");
		} else {
		    logger.info(activity + " [-/-]");
		}
	    }
	};
    }
    
    public static Observer slf4jLogging() {
	// The no-argument variant logs at info level through the SLF4J logger named "ROOT".
	return slf4jLogging(LoggerFactory.getLogger("ROOT"));
    }
    
    public static Observer javaLogging(final java.util.logging.Logger logger) {
	return new Observer() {
	    @Override
	    public void log(String msg) {
		logger.info(msg);
	    }

	    @Override
	    public void progress(String activity, int progress, int max) {
		if (Strings.isNullOrEmpty(activity)) {
		    // The {n} placeholders refer to positions in the parameter array and are substituted
		    // when the log record is formatted.
		    logger.log(Level.INFO, "[{0}/{1}]", new Object[]{progress, max});
		} else {
		    logger.log(Level.INFO, "{0} [{1}/{2}]", new Object[]{activity, progress, max});
		}
	    }

	    @Override
	    public void progress(String activity) {
		if (Strings.isNullOrEmpty(activity)) {
		    logger.log(Level.INFO, "[-/-]");
		} else {
		    logger.log(Level.INFO, "{0} [-/-]", new Object[]{activity});
		}
	    }
	};
    }

    public static Observer javaLogging() {
	// Uses the java.util.logging logger named "global".
	return javaLogging(java.util.logging.Logger.getLogger("global"));
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Observers() {
    }
    
}
