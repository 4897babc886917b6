package inferno.data2.ai;

/** State of intelligent agent when it doesn't know its next target */
public enum DynamicTargetGoal$TargetNotFound {
    /** Just moves to next goal */
    SKIP,
    
    /** Waits for future target */
    WAIT
}
