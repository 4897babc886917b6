package inferno.sim.steering;

import inferno.sim.path.IPath;

import java.io.Serializable;

/**
 * Summary of remaining path following parameters.
 * 
 * See also: {@link IPathPlanner#getStatus(inferno.sim.KB, inferno.sim.OccAgent)}.
 */
public class PathFollow$Status implements Serializable {
    static final long serialVersionUID = 1;

    /** Path currently being followed. May be null. */
    public final IPath path;
    /** Remaining distance to destination if defined **/
    public final double remainingDist;
    public final IPathPlanner.IStatus plannerStatus;

    /**
     * remainingDist uses NaN for unknown and +Infinity for lost. path and plannerStats may be
     * null.
     */
    public PathFollow$Status(IPath path, double remainingDist, IPathPlanner.IStatus plannerStats) {
        this.path = path;
        this.remainingDist = remainingDist;
        this.plannerStatus = plannerStats;
    }
}
