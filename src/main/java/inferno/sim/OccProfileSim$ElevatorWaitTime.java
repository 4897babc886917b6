package inferno.sim;

import java.io.Serializable;

/**
 * Represents the amount of time an occupant will wait at an elevator before
 * giving up and trying to find a different path.
 */
public class OccProfileSim$ElevatorWaitTime
        implements Serializable {

    public static final long serialVersionUID = 1L;

    public final double maxWaitTime;

    //time remaining until agent gives up and finds different path
    private double remainingWaitTime;

    public OccProfileSim$ElevatorWaitTime(double maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
        this.remainingWaitTime = maxWaitTime;
    }

    /**
     * Not clamped, so the remaining time may go negative.
     */
    public void decreaseRemainingWaitTime(double dt) {
        remainingWaitTime -= dt;
    }

    /**
     * False once the remaining time reaches zero, so a maximum of 0 s never allows waiting.
     */
    public boolean canWait() {
        return remainingWaitTime > 0;
    }

    public void reset() {
        remainingWaitTime = maxWaitTime;
    }

    @Override
    public String toString() {
        return "[rem: " + remainingWaitTime + " s, max: " + maxWaitTime + " s]";
    }
}
