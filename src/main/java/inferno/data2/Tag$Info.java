package inferno.data2;

import java.io.Serializable;

/**
 * Per-occupant timing for one tag. Tag updates these fields as the occupant is tagged and
 * untagged.
 */
public class Tag$Info implements Serializable {
    /** For serialization */
    static final long serialVersionUID = 1;

    /** Time at which occ was last tagged.  Infinity if time not yet defined */
    public double tLastTagged = Double.POSITIVE_INFINITY;
    /** Time at which occ was last untagged assuming it was tagged at all. Zero if time not defined. */
    public double tLastUntagged = 0.0;
    /** Total time for which agent was tagged over all completed tag durations, a non-negative value. */
    double tAccum = 0.0;

    /** Total time for which agent was tagged, summing all durations up to given tAfter, a non-negative value. If agent is currently tagged,
     * this quantity is automatically updated with the time from <em>tLastTagged</em> to <em>tAfter</em>.
     * @param tAfter Time that should now be considered, after the last tagged/untagged time.
     * @return cumulative time agent was tagged, non-negative.
     */
    public double getTAccum(double tAfter){
        // With tAccum 3 and a current tag from time 10, tAfter 14 gives 3 + 4 = 7.
        double timeTotal = tAccum;
        if(isTagged()){
            // add time from tLastTagged to tAfter
            timeTotal += tAfter - tLastTagged;
        }
        return timeTotal;
    }

    /** @return true if occupant is currently tagged. */
    public boolean isTagged(){
        // Tagged requires a defined tag time and either:
        // 1. Agent tagged at time zero and never untagged (tTagged == tUntagged == 0)
        // 2. Agent tagged after it was last untagged (tTagged > tUntagged)
        return Double.isFinite(tLastTagged) &&
                (this.tLastTagged == 0 && this.tLastUntagged == 0 || // 1
                 this.tLastTagged > this.tLastUntagged); // 2
    }
}
