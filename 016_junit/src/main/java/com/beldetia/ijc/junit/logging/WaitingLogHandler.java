/*
 * Lets a test pause a logging thread at the moment it logs a chosen message, then release it. The
 * test thread calls stopLoggingThreadAtMessage and then waitForLogger. When a record with that
 * exact message is published, publish switches to HOLDING_LOGGER, wakes the waiter and blocks the
 * logging thread on this handler's monitor. The logging thread stays blocked until
 * loggingThreadCanContinue notifies it and returns the state to IDLE. Both threads share the state
 * and target message under the handler's own lock.
 */
package com.beldetia.ijc.junit.logging;

import com.google.common.base.Objects;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

public class WaitingLogHandler extends Handler {
    private static final Logger LOG = Logger.getLogger(WaitingLogHandler.class.getName());
    
    private enum State { IDLE, WAITING_FOR_LOGGER, HOLDING_LOGGER }
    @GuardedBy("this") private String currentWaitMessage = null;
    @GuardedBy("this") private State state = State.IDLE;

    public WaitingLogHandler() {
        setLevel(Level.ALL);
    }

    public static WaitingLogHandler forClassLogger(Class<?> cls) {
        WaitingLogHandler wlh = new WaitingLogHandler();
        Logger logger = Logger.getLogger(cls.getName());
        // Set to ALL so records of every level reach this handler, whose own level is ALL as well.
        logger.setLevel(Level.ALL);
        logger.addHandler(wlh);
        return wlh;
    }

    /**
     * Returns at once if the logger is already held; in WAITING_FOR_LOGGER it waits for the
     * notifyAll in publish or up to timeout milliseconds, with zero meaning no limit as in
     * Object.wait.
     */
    public synchronized void waitForLogger(long timeout) throws InterruptedException {
        if (state == State.IDLE) {
            throw new IllegalStateException("Not waiting.");
        } else if (state == State.WAITING_FOR_LOGGER) {
            wait(timeout);
        }
    }

    public void waitForLogger() throws InterruptedException {
        waitForLogger(0);
    }

    /**
     * Only one message can be armed at a time; a second call before loggingThreadCanContinue
     * throws.
     */
    public synchronized void stopLoggingThreadAtMessage(String message) {
        if (state != State.IDLE) {
            throw new IllegalStateException("Already waiting.");
        } else {
            state = State.WAITING_FOR_LOGGER;
            currentWaitMessage = message;
        }
    }

    public synchronized void loggingThreadCanContinue() {
        // The woken logging thread resumes only after this method releases the lock, by which time
        // the state is already IDLE.
        notifyAll();
        state = State.IDLE;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Compares the raw, unformatted message; Objects.equal lets a null message match a null
        // target.
        if (state == State.WAITING_FOR_LOGGER && Objects.equal(currentWaitMessage, record.getMessage())) {
            state = State.HOLDING_LOGGER;
            notifyAll();
            try {
                // wait releases the monitor, so the test thread can enter the synchronized methods
                // while the logging thread is held here.
                wait();
            } catch (InterruptedException ex) {
                LOG.log(Level.INFO, "Waiting log handler interrupted", ex);
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() throws SecurityException {
        // Fails if the armed message was never logged before the handler is closed.
        if (state == State.WAITING_FOR_LOGGER) {
            throw new RuntimeException("Still waiting for log records!");
        }
    }
}
