/*
 * Wraps a point source as both the global and the local target of LocallyQuickest steering. The
 * update method polls the point at most once per timeTol seconds and returns bit flags for
 * position and node changes, keeping the last values in private fields. getLocalTargets returns
 * this target only when the point lies in the agent's current node. Local paths and reachability
 * come from PathGen on the mesh, using the agent's geometric radius. The local delay is zero, and
 * travel time is left to the given LocalTimeEstimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.OccPathDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Target of the |LocallyQuickest| algorithm when the target is a point. It
 * serves as both the global and the local target.
 */

public class PointTarget implements IGlobalTarget, ILocalTarget, Serializable,
		Cloneable {
	private static final long serialVersionUID = 1L;
	/** Seconds */
	public static final double DEFAULT_MOVED_INTERVAL = theUtil.getSystemDouble(
			"PointGoal.DEFAULT_MOVED_INTERVAL", 5.0);
	/** Default meters */
	public static final double DEFAULT_MOVED_TOL = theUtil.getSystemDouble(
			"PointGoal.DEFAULT_MOVED_TOL", 1.0);
	public final ITpSource targetPoint;
	/**
	 * Stored squared so it can be compared directly with Point3d.distanceSquared; a distTol of 2 m
	 * gives 4.
	 */
	public final double distTolSq;
	public final double timeTol;

	public PointTarget(ITpSource targetPoint) {
		this(targetPoint, DEFAULT_MOVED_TOL, DEFAULT_MOVED_INTERVAL);
	}

	/**
	 * @param distTol
	 *            distance the target has to move before it counts as moved
	 * @param timeTol
	 *            minimum time between checks of the target position
	 */
	public PointTarget(ITpSource targetPoint, double distTol, double timeTol) {
		this.targetPoint = targetPoint;
		this.distTolSq = distTol * distTol;
		this.timeTol = timeTol;
	}

	@Override
	public PointTarget clone() {
		try {
			return (PointTarget) super.clone();
		} catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Hashes only targetPoint, so it agrees with equals, which compares targetPoint alone; the
		// XOR constant does not change which targets collide.
		return 0x3FF33EFE ^ targetPoint.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o == this
				|| (o instanceof PointTarget && ((PointTarget) o).targetPoint
						.equals(this.targetPoint));
	}

	@Override
	public boolean isStatic(KB kb) {
		return targetPoint.isStatic();
	}

	/**
	 * Two null points count as equal and one null as different; otherwise points within the
	 * tolerance match, e.g. 0.8 m apart with a tolerance of 1 m gives 0.64 <= 1.
	 */
	private static boolean pointsEqual(Point3d p1, Point3d p2, double tolDistSq) {
		if (p1 == null) {
			return p2 == null;
		} else if (p2 == null) {
			return false;
		} else {
			return p1.distanceSquared(p2) <= tolDistSq;
		}
	}

	private Point3d d_prevPt;
	private ANode d_prevNode;
	/**
	 * Starting at -Double.MAX_VALUE makes the first update always pass the interval check.
	 */
	private double d_prevUpdateTime = -Double.MAX_VALUE;

	@Override
	public int update(KB kb, OccAgent agent) {
		TriPoint triPt = targetPoint.getTriPoint();
		int upCode = 0;
		if (kb.getCurrentSimTime() - d_prevUpdateTime >= timeTol) {
			Point3d pt = triPt != null ? triPt.p : null;
			if (!pointsEqual(d_prevPt, pt, distTolSq)) {
				// Position changed
				upCode |= 2;
				// The stored point moves only when a change is reported, so slow drift adds up
				// against the last reported point until it passes the tolerance.
				d_prevPt = pt;
			}
			d_prevUpdateTime = kb.getCurrentSimTime();
		}
		ANode targetNode = triPt != null ? triPt.tri.node : null;
		if (d_prevNode != targetNode) {
			// Node changed
			upCode |= 1;
		}
		d_prevNode = targetNode;
		return upCode;
	}

	@Override
	public void invalidate() {
		// Nothing currently
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb,
			OccAgent agent, ANode currNode) {
		TriPoint pt = targetPoint.getTriPoint();
		assert pt.tri != null : "Agent " + agent.getOcc().name + ": null tri";
		// Elsewhere the target is not local, and the empty result lets the caller look for other
		// local targets.
		if (pt.tri.node == currNode) {
			return Collections.singleton(this);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean isLocalTarget(ILocalTarget localGoal) {
		return this.equals(localGoal);
	}

	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode currNode) {
		TriPoint pt = targetPoint.getTriPoint();
		// A straight-line vector that ignores walls and doors.
		return Util3D.vector(agent.getPos(), pt.p);
	}

	@Override
	public boolean isReachable(KB kb, OccAgent agent,
			Predicate<PathChange> keepGoing) {
		Mesh m = kb.getMesh();
		Occupant agentInfo = agent.getOcc();
		TriPoint p2pt = targetPoint.getTriPoint();
		PathGen.PointGoal goal = new PathGen.PointGoal(p2pt);
		double radius = agentInfo.bodyShape.getGeomRadius() ;
		// Uses the same goal, radius and unlimited cost as getLocalPath, but only checks that a
		// path exists.
		return PathGen.testPath(m,
				agentInfo.tri, null, null, agentInfo.loc, goal, radius,
				Double.MAX_VALUE, keepGoing, null).isSuccessful();
	}

	@Override
	public LocallyQuickest$LQuickPath getLocalPath(KB kb, OccAgent agent,
			Predicate<PathChange> keepGoing, IGlobalTarget globalTarget,
			Estimate.DoorToGoalValue doorToGoalFuture) {

		Mesh m = kb.getMesh();
		Occupant agentInfo = agent.getOcc();
		TriPoint p2pt = targetPoint.getTriPoint();
		PathGen.IPathGoal goal = new PathGen.PointGoal(p2pt);
		double radius = agentInfo.bodyShape.getGeomRadius();

		OccPathDebug dbg = new OccPathDebug(kb, agent);
		PathGen.IPathResult r = PathGen.getPath(m, agentInfo.tri, null, null,
				agentInfo.loc, goal, radius, Double.MAX_VALUE, keepGoing,
				dbg.getConsumer());
		if (!r.isSuccessful()) {
			// No path on the mesh, so there is no local path to offer.
			return null;
		}

		List doors = r.getPoints();
		List edges = new ArrayList<>(r.getEdges());

		// Turns the PathGen points into a Path with every edge accepted; the edges are copied into
		// a new list for the result.
		Path pathToGoal = goal.generatePath(kb, agent, doors,
				EdgeFilters.acceptAll(), false, null, dbg.get());
		return new LocallyQuickest$LQuickPath(pathToGoal, edges, null);

	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb,
			OccAgent agent, LocalDoorTarget threatZone, ANode currNode) {
		// Closed triangles are rejected, so the door-to-point distance only counts passable areas.
		Predicate pFilter = TriFilters.rejectClosed();
		return kb.getPathEstimates().doorToPointDistance(
				kb.getMesh(),
				threatZone.door,
				this.targetPoint,
				currNode,
				agent.generatePathFilter(kb, pFilter,
						EdgeFilters.acceptAll(),
						PathFilterType.DOOR_TO_GOAL));
	}

	@Override
	public double getLocalDelayEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate locTime, double travelTime, double maxWaitTime, 
			Estimate.DoorToGoalValue doorToGoal, DoubleSupplier updateGHeur) {
		// A point target adds no door or queue delay; only travel time counts.
		return 0;
	}

	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate locTime, double dist) {
		return locTime.getTravelTime(kb, agent, dist);
	}

	@Override
	public String toString() {
		return targetPoint.toString();
	}
}
