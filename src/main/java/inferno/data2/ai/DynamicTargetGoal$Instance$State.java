package inferno.data2.ai;

/** States of intelligent agent pursuing a dynamic target */
enum DynamicTargetGoal$Instance$State {
    /** Does not know target, attempting to find it */
    SEARCHING(false),
    
    /** Knows target, pursuing it */
    SEEKING(false),
    
    /** Completed successfully */
    FINISHED_REACHED(true),
    
    /** Completed unsuccessfully */
    FINISHED_NOT_REACHED(true),
    ;
    
    /**
     * isReached returns done, so only the two FINISHED states end the goal.
     */
    DynamicTargetGoal$Instance$State(boolean done) {
        this.done = done;
    }
    /** True if after this state we will not seek for more goals */
    public final boolean done;
}
