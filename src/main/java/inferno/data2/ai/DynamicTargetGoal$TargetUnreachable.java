package inferno.data2.ai;

/** State of intelligent agent when its current target is unreachable */
public enum DynamicTargetGoal$TargetUnreachable {
    /** Considers the goal attempted and skips to next goal */
    SKIP,
    
    /** Waits for the target to become a target again if it may,
     * otherwise skips to next goal */
    WAIT,
    
    /** Searches for a new target */
    RESTART
}
