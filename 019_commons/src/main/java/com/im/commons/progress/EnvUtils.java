/*
 * Builds a write environment for headless runs. It pairs the given lock with a ConsoleFeedback
 * that prints the operation's name first and passes cancel on only when allowed.
 */
package com.im.commons.progress;

/**
 * Creates environments for operations run without a user interface.
 */
public final class EnvUtils {

    private EnvUtils() {
    }

    /**
     * An environment holding {@code lock}, whose feedback goes to the console and starts with
     * {@code progressName}.
     *
     * @param cancellable whether the feedback passes on a cancel request
     */
    public static DFEnvironmentRW createDefaultEnvironmentRW(final DFLock lock, String progressName, final boolean cancellable) {
        final ConsoleFeedback feedback = new ConsoleFeedback() {
            @Override
            public void cancel() {
                // When not cancellable, cancel fires nothing, so listeners never hear it.
                if (cancellable) {
                    super.cancel();
                }
            }
        };
        if (progressName != null) {
            feedback.addMessage(DFFeedback.Type.PROGRESS_NAME, progressName, null);
        }
        return new DFEnvironmentRW() {
            @Override
            public DFLock getLock() {
                // The lock is passed through as given; releasing it stays with the caller.
                return lock;
            }

            @Override
            public DFFeedback getFeedback() {
                return feedback;
            }
        };
    }
}
