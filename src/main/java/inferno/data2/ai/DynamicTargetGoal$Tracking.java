package inferno.data2.ai;

/**
 * INITIAL_LOC fixes the target point when it is found. Only DYNAMIC_CONTINUOUS skips the arrival
 * check in preMove, so that mode never reaches FINISHED_REACHED.
 */
public enum DynamicTargetGoal$Tracking {
    /** Follows the moving target until arrived once */
    DYNAMIC_ONCE(true, false),
    
    /** Follows the moving target without ever finishing on arrival */
    DYNAMIC_CONTINUOUS(true, true),
    
    /** Goes to the target's initial location and finishes once arrived */
    INITIAL_LOC(false, false);
    
    DynamicTargetGoal$Tracking(boolean isTracking, boolean continuous) {
        this.isTracking = isTracking;
        this.continuous = continuous;
    }
    
    /** If true, the target is followed as it moves. Otherwise, the
     * target's location when it was found is used. */
    public final boolean isTracking;
    
    /** If true, arriving at the target does not end the goal. */
    public final boolean continuous;
}
