/*
 * Runs a Runnable once as a FutureTask whose get returns null on success.
 */
package com.im.commons.progress;

import java.util.concurrent.FutureTask;

/**
 * A piece of work that runs once and can be waited for or cancelled.
 */
public class Task extends FutureTask<Void> {

    public Task(Runnable work) {
        super(work, null);
    }
}
