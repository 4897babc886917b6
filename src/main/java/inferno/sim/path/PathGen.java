package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.geodesics.GeodesicPlanner;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.BiIntToDoubleFunction;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** Public methods for path generation. */
public class PathGen implements Serializable {

	/////////////////////////////////////
	// static declarations //
	/////////////////////////////////////

	static final long serialVersionUID = 1L;

	public static final GeneratorType DEFAULT_GEN_TYPE = GeneratorType.ASTAR;

	public static final DefaultDistFactor DEFAULT_DIST_FACTOR = new DefaultDistFactor();

	private static final boolean DEBUG_PRINT = false;

	/////////////////
	// constructor //
	/////////////////

	private PathGen() {
	}

	/////////////
	// methods //
	/////////////

	/**
	 * Prune out unnecessary points along a general path. A point can be
	 * pruned if it is in a straight line a continuation of the path.
	 * Additionally, for counting purposes, any point at the same loc as the
	 * current point can be pruned with no penalty. Returns the index of next
	 * node to be added to the path. If return index == start index, no new
	 * point was added to the path.
	 */
	public static int prunePoints(IPath path, int start, boolean ignoreDoors) {
		return prunePoints(path.getNumPoints(false), i -> path.pointAt(i).getSeekPt(), start, ignoreDoors);
	}

	public static int prunePoints(List<TriPoint> path, int start, boolean ignoreDoors) {
		return prunePoints(path.size(), path::get, start, ignoreDoors);
	}

	/**
	 * Prune out unnecessary points along a general path. A point can be
	 * pruned if it is in a straight line with the continuation of the path.
	 * Additionally, for counting purposes, any point at the same loc as the
	 * current point can be pruned with no penalty. Returns the index of the
	 * next node to be added to the path (index inclusive). If return index ==
	 * start index, no new point was added to the path.
	 */
	public static int prunePoints(int pathSz, IntFunction<TriPoint> path, int start, boolean ignoreDoors) {
		// An empty path yields -1. When start is within two points of the end, the last index is
		// returned directly, since nothing in between can be pruned.
		if (pathSz == 0) return -1;
		if (start >= pathSz - 2) return pathSz - 1;
		final TriPoint prev = path.apply(start);
		final Point2d startp = p2d(prev);
		final WingedEdge prevDoor = prev.getEdge();
		final boolean isStartDoor = prevDoor != null && prevDoor.isTransportDoor();
		// prune all points at [more or less] same loc as starting pt
		// don't prune transport doors
		int i = start + 1;
		for (; i < pathSz; ++i) {
			final TriPoint next = path.apply(i);
			// Only x and y are compared; z is ignored here and in the line test below.
			if (startp.epsilonEquals(p2d(next), 1e-12)) {
				// pruning point at starting loc, check doors
				if (!isStartDoor) continue;
				final WingedEdge nextDoor = next.getEdge();
				final boolean isNextDoor = nextDoor != null && nextDoor.isTransportDoor();
				if (!isNextDoor) continue;
			}
			// not at starting loc any more
			break;
		}
		// The first point away from the start location is the last point, so it is returned
		// without a line test.
		if (i == pathSz - 1) return i; // no other pts
		// Every remaining point shares the start location, so the whole rest of the path collapses
		// to the last index.
		if (i >= pathSz) return pathSz - 1;
		// try to prune to linear continuation
		final Vector2d dir = Util2D.vector(startp, p2d(path.apply(i)));
		// dir runs from the start to point i, so point i lies at s = 1. Each later point must lie
		// on that line with s not decreasing, within 1e-9, and within 1e-6 of the line (a squared
		// distance of 1e-12).
		double prevS = 1;
		// if ignoring doors we can test st dirs without door to be greater
		for (int j = ignoreDoors ? i + 1 : i; j < pathSz; ++j) {
			final TriPoint curPt = path.apply(j);
			final Point2d curp = p2d(curPt);
			// compute parametric distance from start
			final double s = Inter2D.nearestTOnLine(startp, dir, curp);
			// Example: points (0,0), (1,0), (2,0), (2,1) from start 0. Here dir = (1,0); points 1
			// and 2 pass with s = 1 and 2. Point 3 lies 1 off the line, so 2 is returned.
			if (theUtil.lt(s, prevS, 1e-09) || curp.distanceSquared(Util2D.linePoint(startp, dir, s)) > 1e-12) {
				// j is not in line continuation of start
				return j - 1;
			}
			// check if pt is door, if so must return given pt to
			// ensure always non-door dir to door pt
			if (!ignoreDoors && curPt.getEdge() != null && curPt.getEdge().isDoor()) return j;
			prevS = s;
		}
		return pathSz - 1;
	}

	private static Point2d p2d(TriPoint p) {
		return new Point2d(p.p.x, p.p.y);
	}

	/**
	 * Returns a pruned version of the given path, changing path points to
	 * only those that are necessary.
	 */
	public static IPath getPrunedPath(KB kb, IPath path, boolean ignoreDoors) {
		final int n = path.getNumPoints(false);
		if (n == 0) return null;
		final List ret = new ArrayList<>();
		// add first node's path point
		ret.add(path.pointAt(0));
		// The loop only moves forward because prunePoints returns the same index only when no
		// point was added, and for i < n - 1 that would repeat forever.
		for (int i = 0; i < n - 1;) {
			int nextInd = prunePoints(path, i, ignoreDoors);
			if (nextInd != i) {
				ret.add(path.pointAt(nextInd));
			}
			i = nextInd;
		}
		// A path that prunes down to a single point is reported as null rather than as a one-point
		// path.
		if (ret.size() < 2) return null;
		return new Path(ret, path.getDebugInfo());
	}

	public static SearchConnection physicalConnection(WingedEdge e, Tri t) {
		return new SearchConnection(e, t, false, DEFAULT_DIST_FACTOR);
	}

	public static SearchConnection virtualConnection(WingedEdge e, Tri t, IDistFactor distFactor) {
		return new SearchConnection(e, t, true, distFactor);
	}

	public static IEdgeGoal newEdgeGoal(WingedEdge... g) {
		// One edge gives an EdgeGoal; zero or several give a MultiEdgeGoal.
		return g.length == 1 ? new EdgeGoal(g[0]) : new MultiEdgeGoal(g);
	}

	public static IEdgeGoal newEdgeGoal(Collection<WingedEdge> g) {
		return g.size() == 1 ? new EdgeGoal(g.iterator().next()) : new MultiEdgeGoal(g);
	}

	public static IEdgeGoal newDoorGoal(Collection<ANode> nodes) {
		return newEdgeGoal(theUtil.flatMap(nodes, ANode::getDoorEdges));
	}

	public static IEdgeGoal newDoorGoal(ANode node) {
		return newEdgeGoal(node.getDoorEdges());
	}

	public static IPathGoal newPointGoal(Collection<? extends ITpSource> pts) {
		return pts.size() == 1 ? new PointGoal(pts.iterator().next()) : new MultiPointGoal(pts);
	}

	/**
	 * Exit doors always use their fixed exit direction. Otherwise the door's latest occurrence in
	 * the path decides the direction, with POSITIVE used when the path is empty or lacks the door.
	 */
	public static DoorDir getInferredEdgeDir(List<TriPoint> pathEdges, WingedEdge doorEdge) {
		if (doorEdge.isExit()) return doorEdge.getExitDir();
		if (pathEdges.isEmpty()) {
			return DoorDir.POSITIVE;
		} else {
			for (int n = pathEdges.size() - 1; n >= 0; --n) {
				TriPoint tp = pathEdges.get(n);
				if (tp.getEdge() == doorEdge) {
					// The direction comes from the triangle getAdjTri returns for the preceding
					// point's triangle; when the door is the first point, its own triangle is
					// used.
					return n > 0 ? doorEdge.getDir(doorEdge.getAdjTri(pathEdges.get(n - 1).tri)) : doorEdge.getDir(tp.tri);
				}
			}
			assert false : "doorEdge needs to be in pathEdges";
			return DoorDir.POSITIVE;
		}
	}

	static Point3d getWalkablePointOnEdge(SplitEdge[] shortened, WingedEdge doorEdge, Point3d doorPtAtShortenDist) {
		SplitEdge se = shortened[doorEdge.id];
		// A null entry for the edge id means the edge is not shortened, so the unclamped point is
		// used and the edge counts as travellable.
		return se == null ? doorPtAtShortenDist : se.findClosest(doorPtAtShortenDist);
	}

	static boolean isTravellable(SplitEdge[] shortened, WingedEdge doorEdge) {
		SplitEdge se = shortened[doorEdge.id];
		return se == null || se.isTravellable();
	}

	///////////
	// paths //
	///////////

	/**
	 * Quick methods failing do not guarantee that a path doesn't exist.
	 */
	public static QuickTestResult quickTestPath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt,
		IPathGoal goal, double shortenDist, Predicate<PathChange> listener) {
		return AStar.quickTestPath(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, listener);
	}

	public static IPathResult getPath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool) {
		return getPath(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool, DEFAULT_GEN_TYPE);
	}

	public static IPathResult getPath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool, GeneratorType type) {
		return type.algorithm.generatePath(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool);
	}

	static IPathResult getPathAStar(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool) {
		return getPathAStar(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool, AStar.DEFAULT_ASTAR_TYPE);
	}

	private static IPathResult compareAStar(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool, AStar.IAStar test) {
		// Runs a sampled reference search and the given variant, prints their length difference,
		// and returns only the reference result.
		IPathResult ret = PathGen.getPathAStar(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool, new AStar.AStarSampled(1, Integer.MAX_VALUE, 0.1));
		if (!ret.isSuccessful()) return ret;
		IPathResult result2 = PathGen.getPathAStar(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool, test);
		System.out.printf("path diff: %g m%n", result2.getLength() - ret.getLength());
		return ret;
	}

	private static IPathResult getPathAStar(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool, AStar.IAStar astar) {
		IPathResult result = astar.generatePath(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener, debugTool);
		if (result instanceof AStar.AStarSuccess) {
			// An A* success whose string pull yields no points is reported as a BOUNDARY failure.
			PathSuccess succ = PathGen.getPath(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, listener, (AStar.AStarSuccess) result);
			return succ == null ? new PathFailure(IPathResult.BOUNDARY) : succ;
		} else return result;
	}

	static IPathResult getPathGeodesic(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool) {
		GeodesicPlanner planner = new GeodesicPlanner(mesh);
		return planner.getPath(startTri, startDoor, startVtx, startPt, goal, shortenDist, destLim, listener);
	}

	public static IPathResult testPath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, double limit, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool) {
		return AStar.getPathAStarDetailed(mesh, startTri, startDoor, startVtx, startPt, goal, shortenDist, limit, listener, debugTool);
	}

	private static PathSuccess getPath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
		double shortenDist, Predicate<PathChange> listener, AStar.AStarSuccess success) {
		if (success == null) return null;
		// The root search node's edge is set when the search began on an edge. In that case, the
		// first path edge belongs to the start and is dropped before string pulling, provided at
		// least two edges exist.
		Pair<AStar.MTSearchNode, List<TriEdge>> x = AStar.getPathEdgePointsAndRootNode(success.node);
		AStar.MTSearchNode startNode = x.v1;
		List<TriEdge> pathEdges = x.v2;
		List<TriEdge> pathEdgesWithoutVirtual = startNode.edge != null && pathEdges.size() >= 2 ? pathEdges.subList(1, pathEdges.size())
			: pathEdges;
		Tri startEdgeTri = startNode.edge != null ? pathEdges.get(0).tri : startTri;
		TriPoint start = new TriPoint(startEdgeTri, startPt, startNode.edge);
		List<TriPoint> points = StringPull.stringPullFixedStartPoint(mesh, pathEdgesWithoutVirtual, success.goalReached, start, goal,
			shortenDist);
		if (points == null) return null;
		// The first point is forced onto the start edge's triangle and given the start edge,
		// whatever triangle string pulling assigned to it.
		if (points.get(0).tri != startEdgeTri) {
			points = new ArrayList<>(points);
			points.set(0, new TriPoint(startEdgeTri, points.get(0).p, startNode.edge));
		}
		PathSuccess ret = new PathSuccess(points, success.goalReached, success.getLength(), success.getCost());
		if (success.needsCleanup) ret = cleanupPath(mesh, startDoor, startVtx, success.goalReached, shortenDist, listener, ret);
		return ret;
	}

	public static boolean mightNeedCleanup(Mesh mesh, double shortenDist, PathSuccess ret) {
		SplitEdge[] shortenedEdges = mesh.getShortenedEdges(shortenDist);
		boolean needsCleanup = false;
		for (TriEdge te : ret.getEdges()) {
			SplitEdge se = shortenedEdges[te.edge.id];
			if (se == null) {
				// no shortened edge
				needsCleanup = true;
				break;
			}
			// check shortened edge to see if we crossed part of it
			if (se.isTravellable() && (theUtil.eq0(se.splits[0], 1e-06) ||
				theUtil.eq(se.splits[se.splits.length - 1], 1, 1e-06))) {
				// this is an "edge end" edge that will need cleanup
				needsCleanup = true;
				break;
			}
		}
		return needsCleanup;
	}

	public static PathSuccess cleanupPath(Mesh mesh, WingedEdge startDoor, Vertex startVtx, GoalDest goalReached, double shortenDist,
		Predicate<PathChange> listener, PathSuccess ret) {
		switch (mesh.getParam().path_cleanup) {
			case DISABLED:
				return ret;
			case IF_NECESSARY:
				if (!mightNeedCleanup(mesh, shortenDist, ret)) {
					// no need to cleanup
					return ret;
				}
			// IF_NECESSARY deliberately falls through here when cleanup may help, and ALWAYS lands
			// here directly.
			default:
				// continue
		}
		if (ret.points.size() <= 2) {
			// single point or single segment path, no need to perform
			// cleanup
			return ret;
		}
		// prune down path to vertices (including goal point as final vtx)
		List<Integer> verts = new ArrayList<>();
		// Index 0 is always present, so verts is never empty.
		verts.add(0);
		for (int lastInd = 0; lastInd < ret.points.size() - 1;) {
			final int nextInd = prunePoints(ret.points, lastInd, false);
			if (nextInd != lastInd) {
				verts.add(nextInd);
			}
			lastInd = nextInd;
		}
		if (verts.isEmpty()) {
			// no points pruned, no improvement possible
			return ret;
		}
		// prunePoints returns pathSz - 1 at the end, but the final index is added explicitly in
		// case the loop stopped short of it.
		if (verts.get(verts.size() - 1) != ret.points.size() - 1) {
			// be sure to include goal point as final vtx
			verts.add(ret.points.size() - 1);
		}
		if (verts.size() <= 2) {
			// STILL only single segment path, no improvement possible
			return ret;
		}
		// check individual segments
		List<TriPoint> cleanPoints = new ArrayList<>();
		boolean aStarUsed = false;
		// set up predicates
		BiPredicate<TriPoint, TriPoint> samePt = (p1, p2) -> p1.tolEquals(p2, 1e-12);
		@SuppressWarnings("unchecked") Consumer<List<TriPoint>> appendPoints = (pts) -> {
			assert !pts.isEmpty();
			/**
			 * pruned paths may possibly add points that double with the
			 * previous set of points... add only the first new point if
			 * this occurs
			 */
			if (!cleanPoints.isEmpty() && samePt.test(cleanPoints.get(cleanPoints.size() - 1), pts.get(0))) {
				pts = pts.subList(1, pts.size());
			}
			cleanPoints.addAll(pts);
		};
		IntConsumer appendSegment = (i) -> {
			int indMin = verts.get(i), indMax = verts.get(i + 1);
			appendPoints.accept(ret.points.subList(indMin, indMax + 1));
		};
		BiIntToDoubleFunction getSegCost = (start, end_ex) -> {
			int indMin = verts.get(start), indMax = verts.get(end_ex);
			return getPathCost(ret.points.subList(indMin, indMax + 1));
		};
		int i = 0;
		while (i < verts.size() - 1) {
			int j = verts.get(i);
			TriPoint start = ret.points.get(j);
			// The final segment is always copied unchanged, and no straight-line search is tried
			// from it.
			if (i == verts.size() - 2) {
				// always append pruned last segment
				appendSegment.accept(i);
				break;
			}
			WingedEdge startE;
			Vertex startV;
			// Only the first vertex uses the caller's start door or vertex. Later vertices start
			// from the edge of the last point already emitted and never from a vertex.
			if (j == 0) {
				// start of path, use given start edge or vtx
				startE = startDoor;
				startV = startVtx;
			} else if (!cleanPoints.isEmpty()) {
				// use previous tripoint edge
				startE = cleanPoints.get(cleanPoints.size() - 1).getEdge();
				startV = null; // mid-path, don't use vtx!
			} else {
				// we're in the midst of a path, but don't have any
				// previous edge/vtx... hopefully this isn't needed
				// (and blows up if it is)
				startE = null;
				startV = null;
			}
			// (pruning/cleanup shouldn't alter path cost in
			// complicating situations like this; astar will verify for
			// us)
			@SuppressWarnings("unchecked")
			Pair<AStar.AStarSuccess, Integer>[] cleaned = new Pair[] { null };
			// test each possible sub-path
			// use binary search for goal point
			// assumption is that result will generally be cheaper,
			// back-to-front will quickly find min index where cleaner
			// path is NOT used, but it's good enough
			int ind = Collections.binarySearch(verts.subList(i + 2, verts.size()), -1, (ElementWithKey, jj) -> {
				// Binary search passes the list element first and the key second, so this picks
				// the element, a point index that is never negative.
				jj = ElementWithKey >= 0 ? ElementWithKey : jj;
				int indEnd = jj;
				TriPoint end = ret.points.get(indEnd);
				IPathGoal cleanGoal;
				// Intermediate vertices become point goals. The final one reuses the original
				// goal's edge or point, so goalReached remains valid for the new path.
				if (indEnd < ret.points.size() - 1) {
					cleanGoal = new PointGoal(end);
				} else {
					// must use goal/edge goal for final seg
					if (goalReached.edge != null) {
						cleanGoal = new EdgeGoal(goalReached.edge);
					} else {
						cleanGoal = new PointGoal(goalReached.point);
					}
				}
				// Each A* step is steered along the straight line from the segment start to the
				// candidate end.
				GetNodeAlongLine getNode = new GetNodeAlongLine(start.p, Util3D.vectorN(start.p, end.p));
				AStar.AStarSingle pathGen = new AStar.AStarSingle(getNode);
				IPathResult res = pathGen.generatePath(mesh, start.tri, startE, startV, start.p, cleanGoal, shortenDist, Double.POSITIVE_INFINITY, listener, null);
				if (res.isSuccessful()) {
					// The last successful probe always sits just before the insertion point, so
					// cleaned[0] ends up holding the farthest reachable vertex that was tried.
					cleaned[0] = new Pair<>((AStar.AStarSuccess) res, jj);
					return -1;
				}
				return 1;
			});
			assert ind < 0;
			ind = -ind - 1;
			if (ind == 0) {
				assert cleaned[0] == null;
				// append part of path and move on
				appendSegment.accept(i);
				++i;
			} else {
				// found some point in path that is preferable
				// (ind=0 means just append full segment)
				assert cleaned[0] != null;
				// Converts the insertion point back to a position in verts. In the example above,
				// last = 0 + 2 + 2 - 1 = 3, so verts[3] = 8.
				final int last = i + 2 + ind - 1;
				assert verts.get(last).intValue() == cleaned[0].v2.intValue();
				// # of path pieces used by cleaned path
				AStar.AStarSuccess succ = cleaned[0].v1;
				List<TriPoint> pts = succ.getPoints();
				// conservatively use new path if its even a slight
				// improvement (for now) - need to improve
				// cleanup logic to match this...
				if (theUtil.le(succ.getCost(), getSegCost.applyAsDouble(i, last), 1e-3)) {
					appendPoints.accept(pts);
					aStarUsed = true;
					// skip to the ind the new search covered
					i = last;
				} else {
					// current segment is indeed preferable
					appendSegment.accept(i);
					++i;
				}
			}
		}
		// If no straight-line replacement was accepted, the original result object is returned
		// unchanged.
		if (!aStarUsed) {
			// didn't bother to use AStar, no improvement
			return ret;
		}
		// since clean path is made up of one or more sub-segments of
		// the clean goal path, goal reached should be constant IF old
		// path goal was edge
		if (goalReached.edge != null) {
			TriPoint oldEnd = ret.points.get(ret.points.size() - 1);
			assert goalReached.edge == oldEnd.getEdge();
			TriPoint cleanEnd = cleanPoints.get(cleanPoints.size() - 1);
			assert oldEnd.tri == cleanEnd.tri;
			// If the goal edge was lost from the cleaned end, the old end point is appended so
			// that the last point's edge matches goalReached.edge.
			if (cleanEnd.getEdge() != oldEnd.getEdge()) {
				// path ended with tri point, need to keep the old
				// end point for the edge match
				cleanPoints.add(oldEnd);
			}
		}
		// If the cleaned points fail validation, the cleanup is discarded in favour of the
		// original path.
		if (!IPathResult.testPathPoints(cleanPoints, goalReached)) {
			// [this failure should still be recoverable from pruning
			// failure]
			return ret;
		}
		// Length and cost are left as NaN here, so PathSuccess recomputes them from the new
		// points.
		PathSuccess cleanRet = new PathSuccess(cleanPoints, goalReached);
		return cleanRet;
	}

	/** Returns simple measured length of supplied path */
	public static double getPathLength(List<TriPoint> pf) {
		// Fewer than two points measure 0.
		if (pf.size() < 2) return 0;
		double d = 0;
		Iterator<TriPoint> itr = pf.iterator();
		TriPoint prev = itr.next();
		while (itr.hasNext()) {
			final TriPoint cur = itr.next();
			d += prev.p.distance(cur.p);
			prev = cur;
		}
		return d;
	}

	/** Returns measured path length, scaled by type of terrain along path */
	public static double getPathCost(List<TriPoint> pf) {
		if (pf.size() < 2) return 0;
		double d = 0;
		Iterator<TriPoint> itr = pf.iterator();
		TriPoint prev = itr.next();
		while (itr.hasNext()) {
			final TriPoint cur = itr.next();
			d += getCost(prev.tri, prev.p.distance(cur.p));
			prev = cur;
		}
		return d;
	}

	public static double getCost(Tri tri, double dist) {
		if (tri != null && tri.terrain != null) {
			// Cost is charged using the triangle of each segment's starting point. Example: a 2 m
			// segment with factor 1.5 costs 3. A null triangle or terrain means a factor of 1.
			return dist * tri.getSpeedModifier().getDistanceFactorHACK();
		}
		return dist;
	}

	public static class DefaultDistFactor implements IDistFactor {
		private static final long serialVersionUID = 1L;
		@Override
		public double getDistFactor(Tri t) {
			if (t != null && t.terrain != null) {
				return t.getSpeedModifier().getDistanceFactorHACK();
			}
			return 1d;
		}
	}

	/** Path goal */
	public static class EdgeGoal implements IEdgeGoal {

		/////////////////////////////////////
		// static declarations //
		/////////////////////////////////////

		static final long serialVersionUID = 1L;

		/////////////////////////////////
		// instance fields //
		/////////////////////////////////

		public final WingedEdge edge;

		/////////////////////////////////
		// constructor //
		/////////////////////////////////

		public EdgeGoal(WingedEdge g) {
			this.edge = g;
		}

		/////////////////////////////////
		// methods //
		/////////////////////////////////

		@Override
		public Set<WingedEdge> getEdges() {
			return Collections.singleton(edge);
		}

		@Override
		public boolean equals(Object oo) {
			return oo == this || (oo instanceof EdgeGoal && ((EdgeGoal) oo).edge.id == edge.id);
		}

		@Override
		public int hashCode() {
			return 0x1982f32b ^ edge.id;
		}

		@Override
		public boolean isStatic(KB kb) {
			return true;
		}

		@Override
		public boolean isValid(SplitEdge[] splitEdges, double shortenDist) {
			return PathGen.isTravellable(splitEdges, edge);
		}

		@Override
		public double getMinDistance(SplitEdge[] splitEdges, Point3d loc) {
			if (!PathGen.isTravellable(splitEdges, edge)) return Double.POSITIVE_INFINITY;
			// Distance is measured to the full edge segment, not only its walkable split part; an
			// untravellable edge is infinitely far.
			return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, loc));
		}

		@Override
		public double getDistance(SplitEdge[] splitEdges, GoalDest goalReached, Point3d start) {
			return getMinDistance(splitEdges, start);
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d startPt) {
			if (pc.edge == null || pc.edge.id != edge.id) {
				return null;
			} else {
				return new Pair<>(new GoalDest(edge), 0d);
			}
		}

		/**
		 * Like {@link #testReached} but assumes the following: if
		 * 'goalReached' == null, then pcId == startTriId. I.e. on first call, the
		 * pc part of the 'pt' is always the same tri as the start position if no
		 * goalReached is yet determined. Any goal point testing involving
		 * 'goalReached' can store redundant information in the TriPoint.
		 */
		@Override
		public GoalDest quickTestReached(PathChange pc) {
			// Door and boundary edges count as reached only when that exact edge is crossed. An
			// internal non-door edge has the same node on both sides, so entering any triangle of
			// that node counts.
			if (edge.isDoor() || !edge.isInternal()) {
				if (pc.edge == null || pc.edge.id != edge.id) {
					return null;
				} else {
					return new GoalDest(edge);
				}
			} else {
				assert edge.getNode1() == edge.getNode2();
				if (pc.tri == null || pc.tri.node != edge.getNode1()) {
					return null;
				} else return new GoalDest(edge);
			}
		}

		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] splitEdges, Point3d startPt) {
			TriPoint proj = project(edge, splitEdges, startPt);
			return proj == null ? null : new Pair<>(new GoalDest(edge), proj);
		}

		@Override
		public TriPoint project(GoalDest goalReached, SplitEdge[] splitEdges, Point3d p) {
			return project(goalReached != null ? goalReached.edge : null, splitEdges, p);
		}

		/**
		 * possEdge is ignored and this goal's own edge is always used. Returns null when no
		 * walkable point exists; the t1 triangle is preferred.
		 */
		public TriPoint project(WingedEdge possEdge, SplitEdge[] splitEdges, Point3d p) {
			Point3d eClose = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			eClose = PathGen.getWalkablePointOnEdge(splitEdges, edge, eClose);
			if (eClose == null) return null;
			// project to point
			// use first listed tri
			Tri tri = edge.t1 != null ? edge.t1 : edge.t2;
			return new TriPoint(tri, eClose, edge);
		}

		@Override
		public String toString() {
			return edge.toString();
		}
	}

	public enum GeneratorType {

		ASTAR(PathGen::getPathAStar),
		GEODESIC(PathGen::getPathGeodesic);

		public final IPathGen algorithm;

		private GeneratorType(IPathGen algorithm) {
			this.algorithm = algorithm;
		}
	}

	/** Use to sample a convenient next node along a pseudo xwall */
	static class GetNodeAlongLine implements AStar.IGetNextNode {

		public final Point3d p;
		public final Vector3d v;

		public GetNodeAlongLine(Point3d p, Vector3d v) {
			this.p = p;
			this.v = v;
		}

		@Override
		public AStar.MTSearchNode get(Mesh m, SplitEdge[] edges, TriPoint goalPt, IPathGoal goal, double shortenDist, int edgeInd,
					AStar.MTSearchNode rootNode, Tri startTri, WingedEdge edge, boolean isXwall, IDistFactor distFactor) {
			Supplier<Point3d> procReg = () -> {
				double[] res;
				Point3d c1 = edge.p1(), c2 = edge.p2();
				// assume that 'c1' is within the line seg as well
				Vector3d vClip = Util3D.vector(c1, c2);
				Point3d end = null;
				// Intersects in 2D only. A hit outside the edge by more than 1e-6 becomes NaN and
				// yields no node, as does a blocked split. A parallel line falls back to the edge
				// midpoint.
				if ((res = Inter2D.isectLineLine(p.x, p.y, v.x, v.y, c1.x, c1.y, vClip.x, vClip.y, 1e-06)) != null) {
					// take first iscs
					res[1] = Util.clampTIfValid(res[1], 0, 1, 1e-06);
					if (Double.isNaN(res[1])) return null;
					SplitEdge se = edges[edge.id];
					if (se != null && !se.isCrossable(res[1], 1e-09)) return null;
					end = edge.get(res[1]);
				} else {
					// use edge midpoint as end, whatevs
					end = edge.base.midpoint();
				}
				return end;
			};
			Point3d end = procReg.get();
			return end == null ? null : AStar.MTSearchNode.newDestNode(edgeInd, edges, rootNode, startTri, edge, isXwall, end, rootNode.corner, goal, null, distFactor);
		}
	}

	/**
	 * Storage class for path goal state for efficiency purposes. Goal nodes
	 * carry info to help efficiently determine behavior once goal is reached.
	 */
	public static class GoalDest {

		/**
		 * Exactly one of point and edge is set, depending on the constructor used.
		 */
		public final TriPoint point;
		public final WingedEdge edge;

		public GoalDest(TriPoint tp) {
			this.point = tp;
			this.edge = null;
		}

		public GoalDest(WingedEdge e) {
			this.edge = e;
			this.point = null;
		}
	}

	/**
	 * Specifies cost modifiers by triangle, used during path generation/gradient
	 * propagation
	 */
	public interface IDistFactor extends Serializable {

		public double getDistFactor(Tri tri);

	}

	public interface IPathGen {

		public IPathResult generatePath(Mesh mesh, Tri startTri, WingedEdge startDoor, Vertex startVtx, Point3d startPt, IPathGoal goal,
			double shortenDist, double destLim, Predicate<PathChange> listener, Consumer<AStar.DebugInfo> debugTool);

	}

	/** Path goal */
	public interface IPathGoal extends Cloneable {

		public boolean isStatic(KB kb);

		public boolean isValid(SplitEdge[] splitEdges, double shortenDist);

		public double getMinDistance(SplitEdge[] splitEdges, Point3d loc);

		public double getDistance(SplitEdge[] splitEdges, GoalDest goalReached, Point3d start);

		/**
		 * Test if goal is reached. If null goalReached specified, return Pair with
		 * GoalDest and total distance to goal. If not null (i.e., goalReached has
		 * already been reached with corresponding 'finalDist == 0' ) returns null if
		 * and only if goal has been changed since goalReached was initialized and
		 * therefore no longer points to the goal. (If not changed, returns Pair
		 * with 'finalDist == 0'.)
		 */
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d startPt);

		/**
		 * Like {@link #testReached(PathChange, Point3d)} but assumes the
		 * following: if 'goalReached' == null, then pcId == startTriId. I.e. on
		 * first call, the pc part of the 'pt' is always the same tri as the start
		 * position if no goalReached is yet determined. Any goal point testing
		 * involving 'goalReached' can store redundant information in the TriPoint.
		 */
		/*
		 * Returns null if goal not reached or cannot be quick tested. Returns
		 * GoalDest if goal reached (possibly with 'finalDist == 0' if some edge or
		 * tri goal reached). (Use {@link #testReached(PathChange, Point3d)} to
		 * generate non-edge/tri goal against fixed exact geometric position.)
		 * Returning GoalDest does not guarantee start is at edge/tri.
		 */
		public GoalDest quickTestReached(PathChange pc);

		public TriPoint project(GoalDest goalReached, SplitEdge[] splitEdges, Point3d p);

		public Pair<GoalDest, TriPoint> project(SplitEdge[] splitEdges, Point3d p);

		public Path generatePath(KB space, OccAgent occAgent, List<TriPoint> path,
			Predicate<WingedEdge> pathListener, boolean ignoreDoors, DoorDir pref, AStar.DebugInfo debugTool);

		/** Adds the rooms corresponding to this goal to given list. */
		public void getRooms(Consumer<ANode> r);

		public int hashCode();

		public boolean equals(Object obj);
	}

	/** Path goal of reaching any of a set of edges (e.g. the edges of doors) */
	public interface IEdgeGoal extends IPathGoal, Serializable {

		/** The edges any of which reaches the goal */
		public Set<WingedEdge> getEdges();

		/** The rooms on either side of the goal edges, each once */
		@Override
		default void getRooms(Consumer<ANode> r) {
			Set<ANode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (WingedEdge e : getEdges()) {
				for (ANode n : new ANode[] {e.getNode1(), e.getNode2()}) {
					if (n != null && seen.add(n)) {
						r.accept(n);
					}
				}
			}
		}

		/**
		 * A path of waypoints through the given points; the last one lies on a goal edge, so no
		 * goal point is appended.
		 */
		@Override
		default Path generatePath(KB space, OccAgent occAgent, List<TriPoint> path, Predicate<WingedEdge> pathListener,
			boolean ignoreDoors, DoorDir pref, AStar.DebugInfo debugTool) {
			ArrayList<IPathSeek> waypoints = new ArrayList<>(path.size());
			for (TriPoint tp : path) {
				waypoints.add(new WaypointSeek(tp, pathListener));
			}
			// Starting on a goal edge gives a single point, which is start and goal at once.
			if (path.size() == 1) {
				waypoints.add(new WaypointSeek(path.get(0), pathListener));
			}
			return new Path(waypoints, debugTool);
		}
	}

	public interface IPathResult {

		static final int BOUNDARY = 0x1;
		static final int PATH_TOO_NARROW = 0x2;
		static final int EDGE_FILTERED = 0x4;
		static final int TOO_FAR = 0x8;

		public boolean isSuccessful();

		public double getLength();

		public double getCost();

		public List<TriPoint> getPoints();

		/** Returns true if the given set of points matches a valid path between the given etc */
		public static boolean testPathPoints(List<TriPoint> pts, GoalDest goalReached) {
			// Every intermediate point must step into a different, adjacent triangle. The last
			// point stays in the previous triangle for point and exit goals; otherwise it steps
			// into an adjacent one. goalReached must have point or edge set.
			if (pts.size() < 2) return true;
			BiPredicate<TriPoint, TriPoint> allowedTriTrans = (prev, cur) -> prev.tri != cur.tri && prev.tri.isAdjacent(cur.tri);
			TriPoint prev = pts.get(0);
			for (int i = 1, sz = pts.size() - 1; i < sz; ++i) {
				final TriPoint cur = pts.get(i);
				if (!allowedTriTrans.test(prev, cur)) {
					return false;
				}
				prev = cur;
			}
			final TriPoint last = pts.get(pts.size() - 1);
			if (goalReached.point != null || goalReached.edge.isExit()) {
				// point path
				if (prev.tri != last.tri) {
					return false;
				}
			} else {
				if (!allowedTriTrans.test(prev, last)) {
					return false;
				}
			}
			if (goalReached.edge != null && goalReached.edge != last.getEdge()) {
				// bad interpolation, bad edge
				return false;
			}
			return true;
		}

		/** Returns a list of tri edges corresponding with this path, or null if no path exists */
		public default Collection<TriEdge> getEdges() {
			if (getPoints() == null) return null;
			return theUtil.flatMap(getPoints(), (TriPoint p) -> {
				WingedEdge e = p.getEdge();
				if (e != null) return Collections.singleton(new TriEdge(p.tri, e));
				return Collections.emptyList();
			});
		}

		public int getFailureCodes();

		public default boolean test(int code) {
			// True only when every bit in code is set in the failure codes.
			return (getFailureCodes() & code) == code;
		}

		public default boolean testBoundary() {
			return test(BOUNDARY);
		}

		public default boolean testPathTooNarrow() {
			return test(PATH_TOO_NARROW);
		}

		public default boolean testEdgeFiltered() {
			return test(EDGE_FILTERED);
		}

		public default boolean testTooFar() {
			return test(TOO_FAR);
		}
	}

	/** Path goal */
	public static class MultiEdgeGoal implements IEdgeGoal {

		/////////////////////////////////////
		// static declarations //
		/////////////////////////////////////

		static final long serialVersionUID = 1L;

		/////////////////////////////////
		// instance fields //
		/////////////////////////////////

		public final Set<WingedEdge> edges;

		private transient WingedEdge[] d_edgeList;
		private transient Integer d_hashCode;

		private transient Map<ANode, List<WingedEdge>> d_internalEdges;
		private transient Set<WingedEdge> d_roomConnectingEdges;

		/////////////////////////////////
		// constructor //
		/////////////////////////////////

		public MultiEdgeGoal(WingedEdge... g) {
			this(Arrays.asList(g));
		}

		public MultiEdgeGoal(Collection<? extends WingedEdge> g) {
			// A single edge becomes a singleton. A Set argument is used as given and must have a
			// defined order (checked by assertion); any other collection is copied into an
			// insertion-ordered identity set.
			if (g.size() == 1) {
				this.edges = Collections.singleton(g.iterator().next());
			} else {
				assert !(g instanceof Set) || inferno.util.Util.isOrdered(g);
				this.edges = g instanceof Set ? (Set<WingedEdge>) g : new LinkedIdentityHashSet<>(g);
			}
			initCache();
		}

		/**
		 * The caches are transient and rebuilt after deserialization; the cached hash code assumes
		 * edges does not change afterwards.
		 */
		private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
			stream.defaultReadObject();
			initCache();
		}

		private void initCache() {
			d_edgeList = theUtil.toArray(edges, WingedEdge.class);
			d_hashCode = 0x6238fee ^ edges.hashCode();
			d_internalEdges = new IdentityHashMap<>();
			d_roomConnectingEdges = new IdentityHashSet<>();
			for (WingedEdge e : edges) {
				// Internal non-door edges are grouped by their single node for room-level
				// quick tests, and all others are matched only when crossed.
				if (!e.isDoor() && e.isInternal()) {
					assert e.getNode1() == e.getNode2();
					d_internalEdges.computeIfAbsent(e.getNode1(), (n) -> new ArrayList<>()).add(e);
				} else {
					d_roomConnectingEdges.add(e);
				}
			}
		}

		/////////////////////////////////
		// methods //
		/////////////////////////////////

		@Override
		public boolean equals(Object oo) {
			return oo == this || (oo instanceof MultiEdgeGoal && ((MultiEdgeGoal) oo).edges.equals(edges));
		}

		@Override
		public int hashCode() {
			return d_hashCode;
		}

		@Override
		public Set<WingedEdge> getEdges() {
			return edges;
		}

		@Override
		public boolean isStatic(KB kb) {
			return true;
		}

		private WingedEdge[] getEdgeList() {
			return d_edgeList;
		}

		private Map<ANode, List<WingedEdge>> getInternalEdges() {
			return d_internalEdges;
		}

		private Set<WingedEdge> getRoomConnectingEdges() {
			return d_roomConnectingEdges;
		}

		@Override
		public boolean isValid(SplitEdge[] splitEdges, double shortenDist) {
			WingedEdge[] wes = getEdgeList();
			for (WingedEdge e : wes) {
				if (PathGen.isTravellable(splitEdges, e)) return true;
			}
			return false;
		}

		@Override
		public double getMinDistance(SplitEdge[] splitEdges, Point3d loc) {
			double min = Double.POSITIVE_INFINITY;
			for (WingedEdge e : getEdgeList()) {
				if (!PathGen.isTravellable(splitEdges, e)) continue;
				final double d = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, loc);
				if (d < min) min = d;
			}
			return min == Double.POSITIVE_INFINITY ? min : Math.sqrt(min);
		}

		@Override
		public double getDistance(SplitEdge[] splitEdges, GoalDest goalReached, Point3d start) {
			// Requires an edge-based goalReached whose edge is travellable.
			assert goalReached.edge != null;
			WingedEdge e = goalReached.edge;
			assert PathGen.isTravellable(splitEdges, e);
			final double d = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, start);
			return Math.sqrt(d);
		}

		/**
		 * Returns null when no edge is travellable; ties go to the earliest edge in iteration
		 * order.
		 */
		public WingedEdge getClosest(SplitEdge[] splitEdges, Point3d start) {
			double min = Double.MAX_VALUE;
			WingedEdge bestE = null;
			for (WingedEdge e : getEdgeList()) {
				if (!PathGen.isTravellable(splitEdges, e)) continue;
				final double d = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, start);
				if (d < min) {
					min = d;
					bestE = e;
				}
			}
			return bestE;
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d startPt) {
			if (pc.edge == null || !edges.contains(pc.edge)) {
				return null;
			} else {
				return new Pair<>(new GoalDest(pc.edge), 0d);
			}
		}

		@Override
		public GoalDest quickTestReached(PathChange pc) {
			// A crossed room-connecting edge takes precedence; otherwise the first internal edge
			// of the entered triangle's node is reported.
			if (pc.edge != null && getRoomConnectingEdges().contains(pc.edge)) return new GoalDest(pc.edge);
			if (pc.tri != null) {
				List<WingedEdge> eds = getInternalEdges().getOrDefault(pc.tri.node, Collections.emptyList());
				if (!eds.isEmpty()) return new GoalDest(eds.get(0));
			}
			return null;
		}

		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] splitEdges, Point3d startPt) {
			WingedEdge wi = getClosest(splitEdges, startPt);
			if (wi == null) return null;
			return new Pair<>(new GoalDest(wi), project(wi, splitEdges, startPt));
		}

		@Override
		public TriPoint project(GoalDest goalReached, SplitEdge[] splitEdges, Point3d p) {
			return project(goalReached != null ? goalReached.edge : null, splitEdges, p);
		}

		public TriPoint project(WingedEdge possEdge, SplitEdge[] splitEdges, Point3d p) {
			if (possEdge == null) {
				possEdge = getClosest(splitEdges, p);
				if (possEdge == null) return null;
			}
			Point3d eClose = Inter3D.nearestPointOnLineSeg(possEdge.base.n1.p, possEdge.base.n2.p, p);
			eClose = PathGen.getWalkablePointOnEdge(splitEdges, possEdge, eClose);
			if (eClose == null) return null;
			// project to point
			// use first listed tri
			Tri tri = possEdge.t1 != null ? possEdge.t1 : possEdge.t2;
			return new TriPoint(tri, eClose, possEdge);
		}

		@Override
		public String toString() {
			return edges.toString();
		}
	}

	public static class MultiPointGoal implements IPathGoal, Serializable {

		static final long serialVersionUID = 1L;

		private Collection<? extends ITpSource> d_ptSrc;
		private transient Map<Tri, List<TriPoint>> d_triPoints = null;
		private transient Map<ANode, List<TriPoint>> d_roomPoints = null;

		public MultiPointGoal(Collection<? extends ITpSource> pts) {
			this.d_ptSrc = pts;
			initCache();
		}

		private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
			stream.defaultReadObject();
			initCache();
		}

		/**
		 * Points are grouped by triangle and by node using each source's TriPoint at the time this
		 * runs.
		 */
		private void initCache() {
			d_triPoints = new IdentityHashMap<>();
			d_roomPoints = new IdentityHashMap<>();
			for (ITpSource src : d_ptSrc) {
				TriPoint pt = src.getTriPoint();
				d_triPoints.computeIfAbsent(pt.tri, (tri) -> new ArrayList<>(2)).add(pt);
				d_roomPoints.computeIfAbsent(pt.tri.node, (n) -> new ArrayList<>()).add(pt);
			}
		}

		@Override
		public boolean equals(Object oo) {
			return oo == this || (oo instanceof MultiPointGoal && GoalUtil.setsEqual(this.getPoints(), ((MultiPointGoal) oo).getPoints()));
		}

		@Override
		public int hashCode() {
			return 0x23fa3be ^ GoalUtil.setHashCode(getPoints());
		}

		private Collection<TriPoint> getPoints() {
			return theUtil.map(d_ptSrc, ITpSource::getTriPoint);
		}

		@Override
		public boolean isStatic(KB kb) {
			return d_ptSrc.stream().allMatch(ITpSource::isStatic);
		}

		@Override
		public boolean isValid(SplitEdge[] splitEdges, double shortenDist) {
			return true;
		}

		@Override
		public void getRooms(Consumer<ANode> r) {
			d_ptSrc.stream().map((pt) -> pt.getTriPoint().tri.node).forEach(r);
		}

		@Override
		public Path generatePath(KB space, OccAgent occAgent, List<TriPoint> path, Predicate<WingedEdge> pathListener,
			boolean ignoreDoors, DoorDir pref, AStar.DebugInfo debugTool) {
			// Only the given path points become waypoints; unlike PointGoal, no goal point is
			// appended for a short path.
			List<WaypointSeek> waypoints = new ArrayList<>(path.size() + 1);
			for (int i = 0; i < path.size(); ++i) {
				waypoints.add(new WaypointSeek(path.get(i), pathListener));
			}
			return new Path(waypoints, debugTool);
		}

		@Override
		public double getMinDistance(SplitEdge[] splitEdges, Point3d loc) {
			// Throws when there are no points, because the stream minimum is empty.
			return Math.sqrt(getPoints().stream().mapToDouble((wp) -> loc.distanceSquared(wp.p)).min().getAsDouble());
		}

		@Override
		public double getDistance(SplitEdge[] splitEdges, GoalDest goalReached, Point3d start) {
			return getMinDistance(splitEdges, start);
		}

		private Map<Tri, List<TriPoint>> getTriPoints() {
			return d_triPoints;
		}

		private Map<ANode, List<TriPoint>> getRoomPoints() {
			return d_roomPoints;
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d startPt) {
			Map<Tri, List<TriPoint>> triPoints = getTriPoints();
			List<TriPoint> pts = triPoints.getOrDefault(pc.tri, Collections.emptyList());
			if (!pts.isEmpty()) {
				TriPoint bestPt = null;
				double bestDistSq = Double.MAX_VALUE;
				for (TriPoint pt : pts) {
					double dist = startPt.distanceSquared(pt.p);
					if (dist < bestDistSq) {
						bestDistSq = dist;
						bestPt = pt;
					}
				}
				// Distance is 0 only when all goal points share one triangle; otherwise it is the
				// straight distance from startPt to the nearest goal point in pc.tri.
				double finalDist = triPoints.size() == 1 ? 0d : Math.sqrt(bestDistSq);
				return new Pair<>(new GoalDest(bestPt), finalDist);
			} else {
				return null;
			}
		}

		@Override
		public GoalDest quickTestReached(PathChange pc) {
			if (pc.tri == null) return null;
			List<TriPoint> pts = getRoomPoints().getOrDefault(pc.tri.node, Collections.emptyList());
			if (!pts.isEmpty()) return new GoalDest(pts.get(0));
			return null;
		}

		@Override
		public TriPoint project(GoalDest goalReached, SplitEdge[] splitEdges, Point3d p) {
			// Requires goalReached to be non-null and point-based.
			return goalReached.point;
		}

		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] splitEdges, Point3d p) {
			TriPoint bestPt = null;
			double bestDistSq = Double.MAX_VALUE;
			for (ITpSource ps : d_ptSrc) {
				final double dist = p.distanceSquared(ps.getTriPoint().p);
				if (dist < bestDistSq) {
					bestDistSq = dist;
					bestPt = ps.getTriPoint();
				}
			}
			// With no sources, both the goal and the point are null.
			return new Pair<>(new GoalDest(bestPt), bestPt);
		}

		@Override
		public String toString() {
			return d_ptSrc.toString();
		}
	}

	public static class NodeDistFactor implements IDistFactor {

		private static final long serialVersionUID = 1L;
		public final Map<ANode, Double> factors;

		public NodeDistFactor(Map<ANode, Double> factors) {
			this.factors = factors;
		}

		@Override
		public double getDistFactor(Tri t) {
			// t must not be null here. A node with no entry falls back to the terrain-based
			// default factor.
			Double factor = factors.get(t.node);
			if (factor != null) {
				return factor;
			}
			return PathGen.DEFAULT_DIST_FACTOR.getDistFactor(t);
		}
	}

	public enum PathCleanup {

		/** Do not perform any cleanup */
		DISABLED,

		ALWAYS,

		/**
		 * detect conditions indicating a path might need cleanup and only perform if
		 * necessary (in other word, if a point pruning process would be able to alter the path)
		 */
		IF_NECESSARY,
	}

	public static class PathFailure implements IPathResult {

		public final int types;

		public PathFailure(int types) {
			this.types = types;
		}

		@Override
		public boolean isSuccessful() {
			return false;
		}

		@Override
		public double getLength() {
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public double getCost() {
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public List<TriEdge> getEdges() {
			return null;
		}

		@Override
		public List<TriPoint> getPoints() {
			return null;
		}

		@Override
		public int getFailureCodes() {
			return types;
		}
	}

	public static class PathSuccess implements IPathResult {
		public final List<TriPoint> points;
		public final GoalDest goal;

		private final double d_cost, d_length;

		public PathSuccess(List<TriPoint> points, GoalDest gr) {
			// NaN length and cost make the getters recompute them from the points on every call.
			this(points, gr, Double.NaN, Double.NaN);
		}

		public PathSuccess(List<TriPoint> points, GoalDest gr, double length, double cost) {
			assert IPathResult.testPathPoints(points, gr);
			this.points = points;
			this.goal = gr;
			this.d_cost = cost;
			this.d_length = length;
		}

		public GoalDest getGoalReached() {
			return goal;
		}

		@Override
		public boolean isSuccessful() {
			return true;
		}

		@Override
		public double getLength() {
			// NaN marks a value that was not supplied, so it is computed from the points.
			return !Double.isNaN(d_length) ? d_length : PathGen.getPathLength(points);
		}

		@Override
		public double getCost() {
			return !Double.isNaN(d_cost) ? d_cost : PathGen.getPathCost(points);
		}

		@Override
		public List<TriPoint> getPoints() {
			return points;
		}

		@Override
		public int getFailureCodes() {
			return 0;
		}
	}

	/** Path goal */
	public static class PointGoal implements IPathGoal, Serializable {

		/////////////////////////////////////
		// static declarations //
		/////////////////////////////////////

		static final long serialVersionUID = 1L;

		/////////////////////////////////
		// instance fields //
		/////////////////////////////////

		private ITpSource d_ptSrc;

		/////////////////////////////////
		// constructor //
		/////////////////////////////////

		public PointGoal(OccAgent a) {
			this(new ITpSource.AgentTpSource(a));
		}

		public PointGoal(ITpSource pt) {
			this.d_ptSrc = pt;
		}

		/////////////////////////////////
		// methods //
		/////////////////////////////////

		@Override
		public boolean equals(Object oo) {
			return oo == this || (oo instanceof PointGoal && ((PointGoal) oo).d_ptSrc.getTriPoint().equals(d_ptSrc.getTriPoint()));
		}

		@Override
		public int hashCode() {
			return 0x23fa3be ^ d_ptSrc.getTriPoint().hashCode();
		}

		@Override
		public boolean isStatic(KB kb) {
			return d_ptSrc.isStatic();
		}

		@Override
		public boolean isValid(SplitEdge[] splitEdges, double shortenDist) {
			return true;
		}

		@Override
		public void getRooms(Consumer<ANode> r) {
			r.accept(d_ptSrc.getTriPoint().tri.node);
		}

		@Override
		public Path generatePath(KB space, OccAgent occAgent, List<TriPoint> path, Predicate<WingedEdge> pathListener,
			boolean ignoreDoors, DoorDir pref, AStar.DebugInfo debugTool) {
			List<WaypointSeek> waypoints = new ArrayList<>(path.size() + 1);
			for (int i = 0; i < path.size(); ++i) {
				waypoints.add(new WaypointSeek(path.get(i), pathListener));
			}
			assert path.isEmpty() || path.get(path.size() - 1).tolEquals(getTriPoint(), 1e-06);
			// A path of fewer than two points gets the goal point appended, so the result always
			// has a destination.
			if (path.size() < 2) waypoints.add(new WaypointSeek(getTriPoint(), pathListener));
			return new Path(waypoints, debugTool);
		}

		@Override
		public double getMinDistance(SplitEdge[] splitEdges, Point3d loc) {
			return loc.distance(d_ptSrc.getTriPoint().p);
		}

		@Override
		public double getDistance(SplitEdge[] splitEdges, GoalDest goalReached, Point3d start) {
			return getMinDistance(splitEdges, start);
		}

		public double getMinDistance(WingedEdge e, SplitEdge[] splitEdges) {
			final Point3d p = d_ptSrc.getTriPoint().p;
			// The nearest parameter is snapped to the walkable split, when the edge has one,
			// before measuring.
			double t = Inter3D.nearestTOnLineSeg(e.base.n1.p, e.base.n2.p, p);
			SplitEdge se = splitEdges[e.id];
			if (se != null) {
				t = se.findClosest(t);
			}
			return p.distance(Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t));
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d startPt) {
			// Reached requires the exact goal triangle, while quickTestReached accepts any
			// triangle in the goal's node.
			if (pc.tri == d_ptSrc.getTriPoint().tri) {
				return new Pair<>(new GoalDest(d_ptSrc.getTriPoint()), 0d);
			} else {
				return null;
			}
		}

		@Override
		public GoalDest quickTestReached(PathChange pc) {
			if (pc.tri == null) return null;
			if (pc.tri.node == d_ptSrc.getTriPoint().tri.node) return new GoalDest(d_ptSrc.getTriPoint());
			return null;
		}

		@Override
		public TriPoint project(GoalDest goalReached, SplitEdge[] splitEdges, Point3d p) {
			return getTriPoint();
		}

		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] splitEdges, Point3d p) {
			TriPoint pt = getTriPoint();
			return new Pair<>(new GoalDest(pt), pt);
		}

		public TriPoint getTriPoint() {
			return d_ptSrc.getTriPoint();
		}

		@Override
		public String toString() {
			return d_ptSrc.toString();
		}
	}

	public enum QuickTestResult {

		/** path definitely doesn't exist from start to goal */
		NO_PATH,

		/** unable to confirm or disprove that a path exists */
		UNKNOWN
	}

	public static class SearchConnection implements Serializable {

		static final long serialVersionUID = 1L;

		public final WingedEdge edge;
		/** The triangle this connection is attached to */
		public final Tri tri;
		public final boolean isVirtual;
		public final IDistFactor distFactor;

		SearchConnection(WingedEdge edge, Tri tri, boolean isVirtual, IDistFactor distFactor) {
			this.edge = edge;
			this.tri = tri;
			this.isVirtual = isVirtual;
			this.distFactor = distFactor;
		}
	}
}
