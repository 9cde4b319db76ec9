package com.beldetia.ijc.schema.validator.api;

import com.beldetia.ijc.schema.validator.impl.SimpleStepResult;
import com.beldetia.ijc.schema.validator.api.ElementResult.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended base implementation for {@link Stage stages}.
 * 
 */
public abstract class AbstractStage<I> extends AbstractElement<I, StageResult> implements Stage<I> {
    
    /** Steps that this stage has. */
    private final List<Step<?>> steps = new ArrayList<>();
    
    /** Step change listener that will be notified on step changes this stage. */
    private StepChangeListener stepChange;
    
    /** Flag to signal cancellation. */
    private volatile boolean cancelled = false;

    /**
     * Creates a new instance of abstract stage with name.
     * 
     * @param name Name of stage.
     */
    public AbstractStage(String name) 
    {
        super(name);
    }

    @Override
    public Stage duplicate() 
    {
        // Calling duplicate on this base gives UnsupportedOperationException unless a subclass
        // overrides it.
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Adds a step to this stage which will be run in 
     * {@link #runSteps(java.util.List) step by step logic}
     * in which order the steps have been added.
     * 
     * @param step Step that is added to this stage.
     */
    public void addStep(Step<?> step) 
    {
        steps.add(step);
    }

    @Override
    public List<Step<?>> getSteps() 
    {
        // This is the live list, so changes through it alter which steps runSteps runs.
        return steps;
    }

    @Override
    public void onStepChange(StepChangeListener listener) 
    {
        this.stepChange = listener;
    }
    
    @Override
    public void cancel() 
    {
        this.cancelled = true;
    }
    
    /**
     * Runs on each step the logic and handles their result. Between the steps 
     * {@link Step#setInput(java.lang.Object) passes over the output} of the previous step
     * as the input of the next step. For the first step there is no result of a previous step,
     * so there is manually {@link #getInput() the input} 
     * of stage passed to the first step as the input.
     * 
     * @param results List of results of steps. It is used to put up the results. 
     *                It is not a direct result of this method because the bulk process may crash 
     *                on a step an exception is thrown but the results so far still useful 
     *                to give warnings to admins and/or make administrator define 
     *                why the result of the last step is not in the results.
     * 
     * @return 
     *      <ul>
     *          <li>
     *              {@link ElementResult.Type#SUCCESS} if all steps are successfully finished.
     *          </li>
     *          <li>
     *              {@link ElementResult.Type#WARNING} if a step is finished with warning 
     *              (but will continue).
     *          </li>
     *          <li>
     *              {@link ElementResult.Type#FAILURE} if a non-critical step is finished with failure
     *              (but will continue).
     *          </li>
     *          <li>
     *              {@link ElementResult.Type#CRITICAL_FAILURE} if a critical step is finished 
     *              with failure (it breaks the steps at this result).
     *          </li>
     *          <li>
     *              {@link ElementResult.Type#EXCEPTION} if a step is finished 
     *              with exception (it breaks the steps at this result).
     *          </li>
     *      </ul>
     *      In all cases, every processed (successful, unsuccessful, current) step is 
     *      in output list, and the result is {@link ElementResult.Type the maximum 
     *      of output steps} except when a critical step fails; then
     *      {@link ElementResult.Type#CRITICAL_FAILURE} will be returned and no more step will be processed.
     */
    public ElementResult.Type runSteps(List<StepResult> results) 
    {
        // Starts from the lowest severity. With no steps, SUCCESS is returned, results stays
        // unchanged and the listener is never called.
        Type returnType = Type.SUCCESS;
        boolean firstRun = true;
        Object lastValue = null;
        for (Step step : steps) {
            if (firstRun) {
                firstRun = false;
                // Only the first step receives the stage input. Each later step gets the previous
                // result's value, which for an exception result is the Exception itself.
                I stageInput = getInput();
                step.setInput(stageInput);
            }
            else {
                step.setInput(lastValue);
            }
            // onStepChange must have been called before runSteps, because the listener is invoked
            // without a null check.
            stepChange.onChange(step, true);
            // Check 0 marks the start of the step before its logic begins on a worker thread.
            step.finishedCheck(0);
            // Blocks until the step's execute finishes. The result is added before any break, so
            // the step that stops the loop is always in results.
            StepResult result = (StepResult) step.getResult();
            lastValue = result.getValue();
            results.add(result);

            // A step that never set a total gets a final check 1 to mark its completion.
            if (step.getChecksTotal() == Step.UNKNOWN_CHECKS_TOTAL) {
                step.finishedCheck(1);
            }
            stepChange.onChange(step, false);
            
            Type type = result.getType();
            // Relies on the declaration order of Type: SUCCESS < WARNING < FAILURE <
            // CRITICAL_FAILURE < EXCEPTION. For example, WARNING followed by a non-critical
            // FAILURE yields FAILURE.
            if (type.ordinal() > returnType.ordinal()) {
                returnType = type;
            }
            if (type == ElementResult.Type.EXCEPTION) {
                // Breaks out at exception
                break;
            }
            else if (type == Type.FAILURE && step.isCritical()) {
                // Replaces the maximum found so far, and the remaining steps are skipped.
                returnType = Type.CRITICAL_FAILURE;
                break;
            }
            
            // Cancellation is checked only between steps. The running step completes and its
            // result is kept.
            if (cancelled) {
                break;
            }
        }
        return returnType;
    }
    
    /**
     * Utility method for concrete implementations
     * that decides what is the result message of this stage.
     * 
     * @param returnType Result type of this stage.
     * @param lastResult Last result of stage's steps.
     * @param success Message in case of success.
     * @param failure Message in case of non-success.
     * 
     * @return When the given result type is success, the given successful message,
     *      when it is an exception, then a message that contains the message
     *      of the given last result, 
     *      or the given failure message when it is failed in hard (but not exceptional) way.
     */
    protected String getResultMessage(Type returnType, StepResult lastResult, String success, String failure)
    {
        String resultMessage;
        // WARNING, FAILURE and CRITICAL_FAILURE all get the failure message. lastResult is read
        // only for EXCEPTION, so it may be null for the other types.
        if (returnType == ElementResult.Type.SUCCESS) {
            resultMessage = success;
        }
        else if (returnType == ElementResult.Type.EXCEPTION) {
            resultMessage = "Exception during processing: " + lastResult.getMessage();
        }
        else {
            resultMessage = failure;
        }
        return resultMessage;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return Stage result that wraps the exception and has no information of its steps.
     */
    @Override
    protected StageResult createExceptionResult(Exception exc)
    {
        return new ExceptionResult(exc);
    }
    
    /**
     * Simple implementation of {@link StageResult} to wrap 
     * a disruptive exception.
     */
    private static class ExceptionResult 
        extends AbstractElementResult implements StageResult 
    {

        private final Exception ex;

        public ExceptionResult(Exception ex) 
        {
            super(Type.EXCEPTION, message(ex), ex);
            this.ex = ex;
        }
        
        private static String message(Exception ex) 
        {
            // For example, an IllegalStateException with message "boom" gives
            // "java.lang.IllegalStateException - boom", and a null message prints as "null".
            return ex.getClass().getName() + " - " + ex.getMessage();
        }

        @Override
        public List<StepResult> getStepResults()
        {
            // Builds a new single-entry immutable list on each call, typed EXCEPTION and carrying
            // the exception as its value.
            SimpleStepResult result = new SimpleStepResult(Type.EXCEPTION, message(ex), ex);
            return List.of(result);
        }
        
    }

}
