package com.beldetia.ijc.schema.validator.api;

import com.beldetia.ijc.schema.validator.impl.SimpleCheckResult;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Recommended base implementation for {@link Step steps}.
 * 
 */
public abstract class AbstractStep<I> extends AbstractElement<I, StepResult> implements Step<I> {
    
    private final boolean critical;
    
    /**
     * Stays UNKNOWN_CHECKS_TOTAL (-1) until setChecksTotal is called.
     */
    private int checksTotal = Step.UNKNOWN_CHECKS_TOTAL;
    
    private BiConsumer<Integer, Integer> checkFinish;

    /**
     * Creates a new instance of abstract step
     * with name and whether it is {@link #isCritical() critical}.
     * 
     * @param name Name of this step.
     * @param critical Whether this step is critical:
     *      {@code true} means that if a critical step fails,
     *      it will break the {@link AbstractStage#runSteps(java.util.List) step running algorithm}
     *      (the steps after this step will not be processed)
     *      and returns {@link ElementResult.Type#CRITICAL_FAILURE} as the type of result; 
     *      in case of non-critical step failure, the following steps will be processed.
     */
    public AbstractStep(String name, boolean critical) 
    {
        super(name);
        this.critical = critical;
    }

    @Override
    public boolean isCritical() 
    {
        return critical;
    }
    
    @Override
    public int getChecksTotal()
    {
        return checksTotal;
    }

    /**
     * Sets the total number of checks in this step.
     * Can be called during the work of this step's logic,
     * but before the last call of {@link #finishedCheck(int)}.
     * 
     * @param checksTotal Total number of checks.
     */
    public void setChecksTotal(int checksTotal)
    {
        // Must be set before the last finishedCheck. A lower total makes later, higher check
        // numbers throw.
        this.checksTotal = checksTotal;
    }
    
    @Override
    public void onCheckFinish(BiConsumer<Integer, Integer> listener)
    {
        this.checkFinish = listener;
    }
    
    @Override
    public void finishedCheck(int number)
    {
        // The range check applies only once a total is known, and a number equal to the total is
        // allowed. For example, with total 5, finishedCheck(5) passes and finishedCheck(6) throws.
        if (checksTotal != UNKNOWN_CHECKS_TOTAL && number > checksTotal) {
            throw new IllegalStateException("Finished check " + number + " out of " + checksTotal);
        }
        // Without a registered listener only the range check happens. The listener receives the
        // current total, which may be -1.
        if (checkFinish != null) {
            checkFinish.accept(number, checksTotal);
        }
    }
    
    @Override
    protected StepResult createExceptionResult(Exception exc)
    {
        return new ExceptionResult(exc);
    }
    
    /**
     * Simple implementation of {@link StepResult} to wrap 
     * a disruptive exception.
     */
    private static class ExceptionResult extends AbstractElementResult implements StepResult {

        private final Exception ex;

        public ExceptionResult(Exception ex) 
        {
            super(Type.EXCEPTION, message(ex), ex);
            this.ex = ex;
        }
        
        private static String message(Exception ex) 
        {
            return ex.getClass().getName() + " - " + ex.getMessage();
        }
        
        @Override
        public List<CheckResult> getCheckResults()
        {
            // A single-entry immutable list, rebuilt on each call, with the exception as the
            // check's value.
            CheckResult result = new SimpleCheckResult(Type.EXCEPTION, message(ex), ex);
            return List.of(result);
        }
        
    }
    
}
