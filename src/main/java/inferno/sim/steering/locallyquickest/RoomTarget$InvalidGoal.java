/*
 * A goal that can never be met, used as a sentinel when no usable goal exists. It reports itself
 * static and never valid, offers no rooms, gives zero for both distance queries, and returns null
 * for every reached test, projection and path. RoomTarget hands out the shared INSTANCE when none
 * of its doors pass the path filter and checks for this type to answer with a no-path estimate
 * instead of running a search.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.SplitEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar.DebugInfo;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.GoalDest;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

class InvalidGoal implements PathGen.IPathGoal {
	/**
	 * The private constructor keeps INSTANCE as the only object, so callers can test for it with
	 * instanceof or by identity.
	 */
	private InvalidGoal() {
		
	}
	public static InvalidGoal INSTANCE = new InvalidGoal();
	
	@Override
	public boolean isStatic(final KB kb) {
		return true;
	}
	
	@Override
	public boolean isValid(final SplitEdge[] dest, final double radius) {
		return false;
	}
	
	@Override
	public void getRooms(final Consumer<ANode> function) {
		
	}
	
	@Override
	public double getMinDistance(final SplitEdge[] dest, final Point3d loc) {
		return 0;
	}
	
	@Override
	public double getDistance(final SplitEdge[] dest, final PathGen.GoalDest goaldest, final Point3d loc) {
		return 0;
	}
	
	@Override
	public Pair<GoalDest, Double> testReached(final PathChange change, final Point3d p) {
		return null;
	}
	
	@Override
	public GoalDest quickTestReached(final PathChange change) {
		return null;
	}
	
	@Override
	public TriPoint project(final GoalDest goalDest, final SplitEdge[] dest, final Point3d loc) {
		return null;
	}
	
	@Override
	public Pair<GoalDest, TriPoint> project(final SplitEdge[] dest, final Point3d loc) {
		return null;
	}
	
	@Override
	public Path generatePath(final KB kb,
			final OccAgent agent,
			final List<TriPoint> destinations,
			final Predicate<WingedEdge> edgeFilter,
			final boolean allowInvalidTargets,
			final DoorDir doorDir,
			final DebugInfo dbinfo)
	{
		// Callers must expect null here; no path is ever produced for this goal.
		return null;
	}
	
	@Override
	public String toString() {
		return "Invalid Goal";
	}
}
