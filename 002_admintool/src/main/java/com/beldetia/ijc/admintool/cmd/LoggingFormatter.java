package com.beldetia.ijc.admintool.cmd;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Custom formatter, that just returns the log message.
 */
public final class LoggingFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // Only the message text plus a newline is written, with no level, time or logger name.
        return record.getMessage() + "\n";
    }

}
