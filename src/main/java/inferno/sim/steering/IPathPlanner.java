package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Per-agent route planner. update reports whether a new path appeared, so callers can fetch
 * getPath only when it changed. setRoom defaults to a no-op, so only planners that react to
 * geometry changes need to override it. Status objects must be Serializable.
 */
public interface IPathPlanner
{
    /**
     * Update the internal states of the path planner based off the current
     * agent state. Force=TRUE means to always update even if it's not yet time.
     * Returns TRUE if a new path was detected as a result of this call, false
     * otherwise
     */
    public boolean update(KB kb, OccAgent agent, boolean force);

    /** Returns the current best path to the planner target */
    public IPath getPath(KB kb, OccAgent agent, boolean needsSteps);

    /**
     * Returns stats or whatever else is useful to know about the current motion
     * request.
     */
    public IStatus getStatus(KB kb, OccAgent agent);

    /**
     * hook re-path on potential forced agent door crossings
     * @param time - should be "getCurrentSimTime()" ideally returned by door
     * search prior to adding an agent to DoorQueue
     */
    public void doorCrossed(double time, OccAgent agent, DoorQueue door);

    /**
     * hook to inform path planner of geometric changes
     * @param room should be what's returned by getCurrentRoom
     */
    default void setRoom(ANode room, OccAgent agent) {};

    /**
     * edge transient filter to use
     */
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent);

    /** simple interface for status object */
    public interface IStatus extends Serializable
    {
    }
}
