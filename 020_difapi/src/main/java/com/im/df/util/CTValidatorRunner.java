/*
 * Runs formula checks on one shared background thread; each restartWithNewPrarams call cancels
 * this runner's previous task and queues a new one whose result goes to the subclass's setResult.
 * The check only tests that the formula is not blank and that its round brackets and quotes
 * balance.
 */
package com.im.df.util;

import com.im.commons.progress.Task;
import com.im.df.api.capabilities.StructureEntityCapability;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks a chemical terms formula in the background whenever it changes; each check reports
 * through {@link #setResult}: null when the formula passed, else the problem. A new check cancels
 * the one still running.
 */
public abstract class CTValidatorRunner {

    /**
     * One daemon thread serves all runners, so checks run one at a time in submission order and
     * the thread does not keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CTValidatorRunner");
        t.setDaemon(true);
        return t;
    });

    private final int jchemTableType;
    private final StructureEntityCapability entity;
    /**
     * Guarded by this object's lock, as both methods that touch it are synchronized.
     */
    private Task task;

    protected CTValidatorRunner(int jchemTableType, StructureEntityCapability entity) {
        this.jchemTableType = jchemTableType;
        this.entity = entity;
    }

    public int getJchemTableType() {
        return jchemTableType;
    }

    public StructureEntityCapability getEntity() {
        return entity;
    }

    /**
     * Starts checking the formula, whose values should be of the given class.
     */
    public synchronized void restartWithNewPrarams(final String formula, final Class<?> resultType) {
        if (task != null) {
            task.cancel(true);
        }
        // The task is recorded before it is queued, all under the lock, so the next restart always
        // sees it and cancels it.
        final Task t = new Task(() -> setResult(check(formula)));
        task = t;
        EXECUTOR.execute(t);
    }

    /**
     * The check started last, or null before the first.
     */
    public synchronized Task getTask() {
        return task;
    }

    protected abstract void setResult(String errorMessage);

    /**
     * Null for a formula that is not empty and whose brackets and quotes are balanced.
     */
    static String check(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return "The formula is empty.";
        }
        int depth = 0;
        char quote = 0;
        // Inside quotes every character is literal until the same quote character appears again,
        // so 'a(b' opens no bracket and a double quote may sit inside single quotes; there is no
        // escape character.
        for (char c : formula.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                return "Unexpected ')' in the formula.";
            }
        }
        if (quote != 0) {
            return "Unclosed quote in the formula.";
        }
        return depth == 0 ? null : "Missing ')' in the formula.";
    }
}
