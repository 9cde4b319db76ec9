package com.beldetia.ijc.mdif;

import com.im.commons.progress.ConsoleFeedback;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;

/**
 * Creates an environment, that is suitable for use with mDIFTs. An example of
 * use is the following:
 * <pre>
 * MEnvironment env = new MEnvironment();
 * try {
 *     DFLock lock = dfConnection.getLockService().acquireReadAllLock("Molecular Analysis");
 *     env.setLock(lock);
 *
 *     // use the environment's methods
 * } finally {
 *     // release lock
 * }
 * </pre>
 * The object is reusable, use {@link #setLock(DFLock)} to change the used lock between the
 * actions.
 *
 * <b>Note</b>:{@code MEnvironment} also implements {@link DFFeedback}.
 *
 */
public final class MEnvironment extends ConsoleFeedback implements DFEnvironmentRW {

    /**
     * Null until setLock is called; the lock can be replaced between actions.
     */
    private DFLock lock;

    public void setLock(DFLock lock) {
        this.lock = lock;
    }


    public DFLock getLock() {
        return lock;
    }

    @Override
    public DFFeedback getFeedback() {
        // Progress and messages go to the ConsoleFeedback this class extends.
        return this;
    }
}
