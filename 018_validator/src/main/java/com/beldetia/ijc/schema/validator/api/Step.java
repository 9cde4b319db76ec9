package com.beldetia.ijc.schema.validator.api;

import java.util.function.BiConsumer;

/**
 * Steps of a {@link Stage stage} that work linearly, 
 * one after the other in a validation process.
 * 
 * @param <I> Optional input type of this step.
 */
public interface Step<I> extends Element<I, StepResult>
{
    /**
     * If a step does not call {@link #finishedCheck(int) it} 
     * during a run/execution then total number of checks are unknown 
     * (and also it have not a concept of checks) then the full step's duration
     * matters when even the total number of checks is not known 
     * so the progress is not pre-defined.
     */
    public static final int UNKNOWN_CHECKS_TOTAL = -1;
    
    /**
     * Returns true for the steps whose failure stops the stage.
     * When a critical step has failed 
     * (returned a FAILURE result) then
     * the following results (steps and tests) 
     * are not run at all else the next step and its test
     * and check run normally.
     * 
     * @return {@code true}: failure of the test 
     *      indicates {@link ElementResult.Type#CRITICAL_FAILURE} as result even if it managed to run all the checks,
     *      {@code false}: the next steps run as normal even if the test has failed.
     */
    boolean isCritical();
    
    /**
     * Returns the total number of checks 
     * that will be executed in this step logic execution,
     * or {@value #UNKNOWN_CHECKS_TOTAL}
     * if the number have not known beforehand.
     * 
     * @return the total number of checks 
     *      that will be executed in this step logic execution,
     *      or {@value #UNKNOWN_CHECKS_TOTAL}
     *      if the number have not known beforehand.
     */
    public int getChecksTotal();
    
    /**
     * Registers a listener that will be notified when a check is finished.
     * The first check is always the 0th "check" that in fact represents 
     * the beginning of the logic. This first call is especially important 
     * if it is not known how many checks will be run in this step 
     * because the number of checks shall be set before the last call
     * of listener. In this case the number of the last call is 1.
     * 
     * @param listener Listener that will be notified when a check is finished.
     */
    public void onCheckFinish(BiConsumer<Integer, Integer> listener);
    
    /**
     * Signals that the check with the given number is successfully finished.
     * The first check is always the 0th "check" that in fact represents 
     * the beginning of the logic. This first call is especially important 
     * if it is not known how many checks will be run in this step 
     * because the number of checks shall be set before the last call.
     * 
     * @param number Number of check.
     */
    public void finishedCheck(int number);
}
