package com.beldetia.ijc.junit.logging;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Simple {@code java.util.logging} {@link Handler} for testing. Hooks the test to logging mechanics of the
 * program and collects the records logged at or above the given level.
 *
 */
public final class LoggingHandler extends Handler {

    private final List<LogRecord> loggedRecords = Lists.newArrayList();
    private final Level level;

    public LoggingHandler() {
        this(Level.WARNING);
    }

    public LoggingHandler(Level level) {
        this.level = level;
    }

    @Override
    public void publish(LogRecord record) {
        // Compares only against the constructor level; the Handler's own setLevel is not
        // consulted. With the default WARNING level, WARNING and SEVERE records are kept.
        if (record.getLevel().intValue() >= level.intValue()) {
            loggedRecords.add(record);
        }
    }

    @Override
    public void flush() { // nothing to do
    }

    @Override
    public void close() throws SecurityException { // nothing to do
    }

    /**
     * Get the alerted messages that this log handler managed to hook, formatted by a
     * {@link SimpleFormatter}.
     *
     * @return the alerted messages of this log handler.
     */
    public List<? extends String> getLoggedMessages() {
        final SimpleFormatter formatter = new SimpleFormatter();
        // Lists.transform is a lazy view, so copying it forces formatting now and gives a snapshot
        // that later records do not change.
        return ImmutableList.copyOf(Lists.transform(loggedRecords, new Function<LogRecord, String>() {

            @Override
            public String apply(LogRecord records) {
                return formatter.format(records);
            }
        }));
    }

    public List<? extends LogRecord> getLoggedRecords() {
        // A snapshot: records published afterwards do not appear in it.
        return ImmutableList.copyOf(loggedRecords);
    }
}
