/*
 * Links a running operation to whatever shows its progress. The operation sends messages, may
 * switch to a known number of work units, reports units done and then calls finish. The receiver
 * asks for cancellation through a cancel property change. DEV_NULL makes every method a no-op, for
 * callers with nowhere to report.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Receives the progress and messages of a running operation. Listeners hear a {@code "cancel"}
 * property change when the operation is to be cancelled.
 */
public interface DFFeedback {

    /** Kinds of message. */
    enum Type {
        /** Name of the whole operation. */
        PROGRESS_NAME,
        /** Current step of the operation. */
        PROGRESS_MESSAGE,
        INFO,
        /**
         * ConsoleFeedback prefixes these with ERROR:.
         */
        ERROR
    }

    /** Feedback that drops everything. */
    DFFeedback DEV_NULL = new DFFeedback() {
        @Override
        public void addMessage(Type type, String message, Throwable th) {
        }

        @Override
        public void switchToDeterminate(int workunits) {
        }

        @Override
        public void progress(int workunit) {
        }

        @Override
        public void finish() {
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
        }
    };

    /** Adds a message; {@code th} is the error behind it, or null. */
    void addMessage(Type type, String message, Throwable th);

    /** From now on progress is reported as 0 to {@code workunits}. */
    void switchToDeterminate(int workunits);

    /** Reports that {@code workunit} units are done. */
    void progress(int workunit);

    /** The operation has ended. */
    void finish();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
