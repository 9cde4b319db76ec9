package com.beldetia.ijc.schema.validator.api;

import java.util.List;

/**
 * Stage that is a phase of a validation process.
 * 
 * @param <I> Required input type of this stage.
 */
public interface Stage<I> extends Element<I, StageResult>
{

    /**
     * Returns a new instance of the stage with same configuration.
     * Useful for running the stage multiple times with 
     * different input parameters for example.
     * 
     * @return New instance of the stage with same configuration.
     */
    Stage duplicate();

    /**
     * List of steps that are included in this stage in that order the steps are run.
     * 
     * @return List of steps that are included in this stage in that order the steps are run.
     */
    List<Step<?>> getSteps();

    /**
     * Registers the stage's listener on the changes of its steps.
     * 
     * @param listener Listener registered to listen to the changes of stage's steps.
     */
    void onStepChange(StepChangeListener listener);
    
    /**
     * Signals the cancellation to stop stage logic 
     * as soon as possible. The sooner is the better 
     * but stages may have resources which need freeing so
     * the stages may choose to finish some crucial logic before quitting.
     */
    void cancel();
}
