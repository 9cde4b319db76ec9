/*
 * Prints feedback to a stream, System.out by default. switchToDeterminate stores the total that
 * progress divides by, and finish resets it, so progress lines appear only between those calls.
 * The printing methods synchronize on the feedback so one message and its stack trace are not
 * split by other threads. Cancel requests reach listeners as property changes.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintStream;

/**
 * Feedback that prints to the console: messages and errors as lines, progress in percent.
 */
public class ConsoleFeedback implements DFFeedback {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PrintStream out;
    /**
     * -1 means no total is set; progress prints nothing while this is not positive.
     */
    private int workunits = -1;

    public ConsoleFeedback() {
        this(System.out);
    }

    public ConsoleFeedback(PrintStream out) {
        this.out = out;
    }

    @Override
    public synchronized void addMessage(Type type, String message, Throwable th) {
        out.println(type == Type.ERROR ? "ERROR: " + message : message);
        if (th != null) {
            th.printStackTrace(out);
        }
    }

    @Override
    public synchronized void switchToDeterminate(int workunits) {
        this.workunits = workunits;
    }

    @Override
    public synchronized void progress(int workunit) {
        if (workunits > 0) {
            // Long arithmetic keeps 100 * workunit from overflowing, e.g. 3 of 8 units prints 37%.
            out.println((100L * workunit / workunits) + "%");
        }
    }

    @Override
    public synchronized void finish() {
        workunits = -1;
        out.flush();
    }

    /** Asks the running operation to stop: fires the {@code "cancel"} property change. */
    public void cancel() {
        pcs.firePropertyChange("cancel", false, true);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
