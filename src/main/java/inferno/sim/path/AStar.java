/*
 * Finds paths across a triangle mesh with A*, where each search node is a point on a mesh edge
 * that has been crossed into a triangle. Start nodes come from getStartNodes, which looks at the
 * start point, the start triangle and any edges the point touches. A search then takes the node
 * with the lowest f from a TreeSet and tests it against the goal. If the goal is not reached, it
 * expands the node through its triangle's searchConnections, filtered by the node's edgeFilter,
 * the foot-radius shortened edges and the destsNeedsCheck predicate. AStarSingle, AStarSampled and
 * AStarStringPull differ in how many nodes they keep per edge and where they place them, while
 * quickTestPath only checks whether the goal can be reached. AStarSuccess rebuilds the points,
 * length and cost by walking the parent chain of MTSearchNode back from the final node.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathGen.GoalDest;
import inferno.sim.path.PathGen.IDistFactor;
import inferno.sim.path.PathGen.IPathGen;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PathFailure;
import inferno.sim.path.PathGen.QuickTestResult;
import inferno.sim.path.PathGen.SearchConnection;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import lombok.AllArgsConstructor;
import lombok.val;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AStar {
	/**
	 * Generator used by the no-argument AStarSingle constructor, and so by DEFAULT_ASTAR_TYPE,
	 * which getPathAStarDetailed delegates to.
	 */
	static final NextNodeType DEFAULT_NEXT_NODE = NextNodeType.STRING_PULL_FAST;
	public static final IAStar DEFAULT_ASTAR_TYPE = new AStarSingle();

	/**
	 * Defaults for AStarSampled: roughly one sample per sampleDist of travellable edge length,
	 * clamped to between DEF_MIN_SAMPLE_SEGS and DEF_MAX_SAMPLE_SEGS samples per interval.
	 */
	private static final double DEF_SAMPLE_DIST = .5;
	private static final int DEF_MAX_SAMPLE_SEGS = 3;
	private static final int DEF_MIN_SAMPLE_SEGS = 1;

	public static List<TriEdge> getPathEdgePoints(MTSearchNode search) {
		return getPathEdgePointsAndRootNode(search).v2;
	}

	/**
	 * Walks from search to the root and records a (dstTri, edge) pair for each node whose edge is
	 * non-null and differs from the edge recorded just before it, so consecutive nodes on the same
	 * edge give one entry. Entries are collected end first, so the list is reversed to run from
	 * start to end, and root ends up as the node whose parent is null.
	 */
	public static Pair<MTSearchNode, List<TriEdge>> getPathEdgePointsAndRootNode(MTSearchNode search) {
		val parts = new ArrayList<TriEdge>();
		MTSearchNode root = null;
		var lastEdge = (WingedEdge)null;
		for (var curr = search; curr != null; curr = curr.parent) {
			root = curr;
			val nextIsect = curr.edge;
			if(nextIsect != null && nextIsect != lastEdge){
				val v = new TriEdge(curr.dstTri, nextIsect);
				parts.add(v);
				lastEdge = nextIsect;
			}
		}
		return new Pair<>(root, theUtil.reverse(parts));
	}

	/**
	 * Returns g, the accumulated cost, not the separate length field.
	 */
	public static double getPathLength(MTSearchNode search) {
		return search.g;
	}

	/**
	 * Debug helpers that print one value per node, from the given node back to the root.
	 */
	private static <T> void printNodeData(MTSearchNode search, Function<MTSearchNode, T> nodeFn) {
		for (var e = search; e != null; e = e.parent) {
			System.out.println(nodeFn.apply(e));
		}
	}

	private static void printPoints(MTSearchNode search) {
		printNodeData(search, e -> e.destpt);
	}

	private static void printEdges(MTSearchNode search) {
		printNodeData(search, e -> e.edge);
	}

	private static void printGs(MTSearchNode search) {
		printNodeData(search, e -> e.g);
	}

	private static void printFs(MTSearchNode search) {
		printNodeData(search, e -> e.f);
	}

	public static IPathResult getPathAStarDetailed(Mesh mesh, Tri t, WingedEdge from,
	                                               Vertex vertex, Point3d destpt, IPathGoal goal, double footradius,
	                                               double maxMD, Predicate<PathChange> destsNeedsCheck, Consumer<DebugInfo> debugInfoCallback) {
		return DEFAULT_ASTAR_TYPE.generatePath(mesh, t, from, vertex, destpt, goal, footradius, maxMD, destsNeedsCheck, debugInfoCallback);
	}

	/**
	 * Adds the start nodes to openSet and returns the next free id. If the start point touches no
	 * edge, one node with a null edge is added in t, provided the predicate accepts (t, null).
	 * Otherwise, for each touching (tri, edge), the predicate is tried with the triangle first. If
	 * that fails, it is tried with the edge alone, and the node is then marked landedOnEdge. Any
	 * edge that gets a node is added to nextIsectSet, which callers use to skip re-entering it.
	 */
	static int getStartNodes(SplitEdge[] shortenedEdges, int id, Point3d startpt, Tri t, WingedEdge from,
	                          Vertex vertex, IPathGoal goal, Predicate<PathChange> destsNeedsCheck,
	                          Collection<MTSearchNode> openSet, Set<WingedEdge> nextIsectSet) {
		val tris_edges_landedOnEdge = Mesh.getTouchingEdges(t, from, vertex, startpt);
		if(tris_edges_landedOnEdge.length == 0){
			if(destsNeedsCheck.test(new PathChange(t,null)))
				openSet.add(getStartNode(shortenedEdges, id++, goal, t, null, false, startpt));
		}else{
			// One PathChange object is mutated by set() and reused for every predicate test in the
			// loop.
			val pathChange = new PathChange();
			for (val triedge : tris_edges_landedOnEdge) {
				boolean landedOnEdge = false;
				if (!destsNeedsCheck.test(pathChange.set(triedge.tri, triedge.edge))) {
					if(!destsNeedsCheck.test(pathChange.set(null, triedge.edge)))
						continue;
					landedOnEdge = true;
				}

				// A null entry means the edge has no shortened version and can be crossed in full;
				// otherwise its SplitEdge must report that it is travellable.
				if(shortenedEdges[triedge.edge.id] == null || shortenedEdges[triedge.edge.id].isTravellable()) {
					nextIsectSet.add(triedge.edge);
					openSet.add(getStartNode(shortenedEdges, id++, goal, triedge.tri, triedge.edge, landedOnEdge, startpt));
				}
			}
		}
		return id;
	}

	/**
	 * Cheap reachability check with no path costs. Nodes sit at edge midpoints, and an edge is
	 * marked visited as soon as a node is queued on it, so each edge gets at most one node. The
	 * method returns UNKNOWN the first time quickTestReached is non-null for a polled node, and
	 * NO_PATH once the queue is empty. Expansion follows only virtual connections that lead into
	 * another ANode and the door edges of the current node, never plain triangle-to-triangle
	 * links.
	 */
	public static QuickTestResult quickTestPath(Mesh mesh, Tri startTri, WingedEdge from, Vertex startVert, Point3d startPt, IPathGoal goal, double footradius,
	                                            Predicate<PathChange> destsNeedsCheck){
		if(startTri == null)
			return QuickTestResult.NO_PATH;
		val shortened = mesh.getShortenedEdges(footradius);
		// An infinite minimum distance from the start means no goal can be reached on this
		// shortened mesh, so no search is run.
		if(Double.isInfinite(goal.getMinDistance(shortened, startPt)))
			return QuickTestResult.NO_PATH;

		val nodes = new TreeSet<MTSearchNode>();
		val visitedIsects = new IdSet<WingedEdge>();
		val nextId = new MutableInt();
		// getStartNodes returns the next free id, which is stored back into the shared counter
		// used by the lambdas below.
		nextId.set(getStartNodes(shortened, nextId.val, startPt, startTri, from, startVert, goal, destsNeedsCheck, nodes, visitedIsects));
		val startTriPoint = new TriPoint(startTri, startPt);

		val pathChange = new PathChange();
		// Marks the edge visited when a node is queued, not when it is polled, so a later
		// connection to the same edge is dropped even if it would be shorter.
		BiConsumer<WingedEdge, MTSearchNode> nodeAdder = (edge, last) -> {
			if(last == null) return;
			nodes.add(last);
			visitedIsects.add(edge);
			nextId.preInc();
		};
		while(!nodes.isEmpty()){
			val search = nodes.pollFirst();
			val nextIsect = search.destEdge();
			// A node that only landed on an edge is tested with a null triangle, so the goal sees
			// it as being on the edge alone.
			if(goal.quickTestReached(pathChange.set(!search.landedOnEdge ? search.destTri() : null, nextIsect, search)) != null)
				return QuickTestResult.UNKNOWN;
			// Edge-only nodes and exit nodes with no triangle are goal-tested but never expanded.
			if(search.landedOnEdge || search.dstTri == null) continue;
			Consumer<SearchConnection> next = sc -> {
				if (!search.edgeFilter.test(sc)) return;
				WingedEdge nextEdge = sc.edge;
				// Skips the edge this node came in through and any edge that already has a node.
				if(nextEdge == nextIsect || visitedIsects.contains(nextEdge)) return;
				if(nextEdge.isBoundary()) return;

				SplitEdge splitEdge = shortened[nextEdge.id];
				// A SplitEdge with no split intervals has no travellable part left after
				// shortening.
				if(splitEdge != null && splitEdge.splits.length == 0) return;

				boolean landedOnEdge = false;
				Tri nextTri = sc.tri;
				// Same two-step check as in getStartNodes: the triangle first, then the edge
				// alone, and the edge-alone form is used only when a triangle exists.
				if (!destsNeedsCheck.test(pathChange.set(nextTri, nextEdge, search))) {
					if(nextTri == null || !destsNeedsCheck.test(pathChange.set(null, nextEdge, search))) return;
					landedOnEdge = true;
				}
				nodeAdder.accept(nextEdge, getNextNodeMidpoint(mesh, shortened, startTriPoint, goal, footradius,
						nextId.val, search, nextTri, nextEdge, landedOnEdge, sc.distFactor));
			};
			for (val sc : search.dstTri.searchConnections) {
				// Only virtual connections that lead into a different ANode are followed here;
				// doors are handled by the next loop.
				if(sc.isVirtual && sc.tri.node != search.dstTri.node)
					next.accept(sc);
			}
			//physical connections through the door edges of the current node
			for (val doorEdge : search.dstTri.node.getDoorEdges()) {
				// Skips the door the node was entered by and internal doors, and takes the door's
				// triangle on the side opposite to its direction relative to the current node.
				if(doorEdge == search.edge || doorEdge.isInternal()) continue;
				next.accept(PathGen.physicalConnection(doorEdge, doorEdge.getDestTri(doorEdge.getDir(search.dstTri.node).opposite())));
			}
		}
		return QuickTestResult.NO_PATH;
	}

	/**
	 * Places the next node at the point on the edge nearest the parent's point, moved onto a
	 * travellable interval when the edge is shortened. The parent's corner is kept, and g and h
	 * are filled in by newDestNode.
	 */
	static MTSearchNode getNextNodeClosestPoint(Mesh mesh, SplitEdge[] shortenedEdges, TriPoint startTriPoint, IPathGoal goal, double footradius, int id, MTSearchNode last,
	                                            Tri t, WingedEdge edge, boolean landedOnEdge, IDistFactor distFactor) {
		val se = shortenedEdges[edge.id];
		return MTSearchNode.newDestNode(id, shortenedEdges, last, t, edge, landedOnEdge, getClosestPointOnEdge(edge, se, last.destpt), last.corner, goal, null, distFactor);
	}

	/**
	 * Places the next node at the edge midpoint, or at the travellable parameter closest to 0.5
	 * when the edge is shortened.
	 */
	static MTSearchNode getNextNodeMidpoint(Mesh mesh, SplitEdge[] shortenedEdges, TriPoint startTriPoint, IPathGoal goal, double footradius, int id, MTSearchNode last,
	                                        Tri t, WingedEdge edge, boolean landedOnEdge, IDistFactor distFactor) {
		val se = shortenedEdges[edge.id];
		return MTSearchNode.newDestNode(id, shortenedEdges, last, t, edge, landedOnEdge, getMidpointOnEdge(edge, se), last.corner, goal, null, distFactor);
	}

	/**
	 * Builds the whole edge corridor from the root to nextEdge and string-pulls it from the start
	 * point. g and h are then derived from the pulled points. With pulled points S, A and E, the
	 * node sits at A, g is the path length of S and A, and h is the straight distance from A to E.
	 * An empty pull puts the node at the start with g 0. A single point gives g 0 and h equal to
	 * the distance to that point.
	 */
	static MTSearchNode getNextNodeStringPullFull(Mesh mesh, SplitEdge[] shortenedEdges, TriPoint startTriPoint, IPathGoal goal, double footradius, int id, MTSearchNode last,
	                                              Tri t, WingedEdge nextEdge, boolean landedOnEdge, IDistFactor distFactor) {
		List<TriEdge> path = new ArrayList<>();

		path.add(new TriEdge(t, nextEdge));
		// Ancestors are added after the new edge, so the reverse below yields the corridor in
		// start-to-end order.
		for (var n = last; n != null; n = n.parent) {
			if(n.edge != null)
				path.add(new TriEdge(n.dstTri, n.edge));
		}
		path = theUtil.reverse(path);

		// Tested from the start point without any search history; gr is non-null only when the
		// goal reports being reached through this change.
		val goalResult = goal.testReached(new PathChange(landedOnEdge ? null : t, nextEdge, null), startTriPoint.p);
		val gr = goalResult != null ? goalResult.v1 : null;
		val nextSP = StringPull.stringPullFixedStartPoint(mesh, path, gr, startTriPoint, goal, footradius);

		double g, mdist;
		TriPoint pt;
		if(nextSP.isEmpty()){
			g = 0;
			mdist = goal.getMinDistance(shortenedEdges, startTriPoint.p);
			pt = startTriPoint;
		}else{
			if(gr != null && gr.edge == nextEdge){
				//goal is reached on this edge, so the pulled path ends at the goal
				g = PathGen.getPathLength(nextSP);
				pt = nextSP.get(nextSP.size() - 1);
				mdist = 0;
			}else if(nextSP.size() >= 2) {
				//stop at the second-last point; the rest of the pulled path is the remaining distance
				pt = nextSP.get(nextSP.size() - 2);
				g = PathGen.getPathLength(nextSP.subList(0, nextSP.size() - 1));
				mdist = pt.p.distance(nextSP.get(nextSP.size() - 1).p);
			}else{
				pt = startTriPoint;
				g = 0;
				mdist = pt.p.distance(nextSP.get(0).p);
			}
		}

		// The parent's corner is passed through unchanged, and the length step is the straight
		// distance from the parent's point to the chosen point.
		return new MTSearchNode(id, last, t, nextEdge, landedOnEdge, pt.p,
		                        last.corner, g, mdist, last.destpt.distance(pt.p), null,
								distFactor);
	}

	/**
	 * Incremental string pull that advances the parent's corner instead of pulling the whole
	 * corridor. It then gets g from calcG, weighted by distance factors, and h as the goal
	 * distance from the end point to the corner's nearest goal.
	 */
	static MTSearchNode getNextNodeStringPull(Mesh mesh, SplitEdge[] shortenedEdges, TriPoint startTriPoint, IPathGoal goal, double footradius, int id, MTSearchNode last,
	                                              Tri t, WingedEdge edge, boolean landedOnEdge, IDistFactor distFactor) {
		var pair = stringPullQuickAndDirty(mesh, shortenedEdges, goal, last, edge, distFactor);
		final var np = pair.v1;
		final Point3d endPt = pair.v2;

		double newG = calcG(shortenedEdges, last, endPt, np, distFactor);
		double newMD = goal.getDistance(shortenedEdges, np.nearestGoal, endPt);

		val rn = new MTSearchNode(id, last, t, edge, landedOnEdge, endPt, np, newG,
				newMD, last.destpt.distance(endPt), null, distFactor);
		// Replaces the filter inherited from the parent when the node enters a transport node
		// through a transport door.
		applyEdgeFilter(rn, t, edge);
		return rn;
	}

	/**
	 * Moves the corner forward toward nextEdge. Each round, findNextCorner checks the line from
	 * the corner toward its nearest goal point against the edges, starting at nextEdge and then
	 * walking back through last and its ancestors. If no new corner is found, the end point is the
	 * point on nextEdge closest to that goal point. If the new corner lies on nextEdge itself,
	 * that point is used. Otherwise a new CornerNode is made at the edge point and the loop
	 * repeats from it.
	 */
	private static Pair<CornerNode, Point3d> stringPullQuickAndDirty(Mesh mesh, SplitEdge[] shortenedEdges, IPathGoal goal,
	                                                                 MTSearchNode last, WingedEdge nextEdge, IDistFactor distFactor) {
		val endEdge = new Pair<MTSearchNode, WingedEdge>(null, nextEdge);
		var oldCn = last.corner;
		while(oldCn.edge != endEdge.v2){
			// The pair's v1 is null for nextEdge itself, so the first step yields (last,
			// last.edge) and each later step moves to the parent.
			val nextCnOpt = findNextCorner(mesh, shortenedEdges, oldCn, goal, endEdge, last_edge -> last_edge.v2, last_edge -> {
				if (last_edge.v1 == null) {
					return new Pair<>(last, last.edge);
				}

				MTSearchNode sn = last_edge.v1;
				sn = sn.parent;
				return new Pair<>(sn, sn.edge);
			});
			if(nextCnOpt == null){
				val edgePt = getClosestPointOnEdge(endEdge.v2, shortenedEdges[endEdge.v2.id], oldCn.nearestGoalPt.p);
				return new Pair<>(oldCn, edgePt);
			}
			if(nextCnOpt.edge == endEdge.v2){
				return new Pair<>(oldCn, nextCnOpt.edgePt);
			}
			// The goal is projected again from the new corner so that the next round aims at the
			// goal point nearest that corner.
			val nextGoalPair = goal.project(shortenedEdges, nextCnOpt.edgePt);
			assert nextGoalPair != null;
			var currentNode = last;
			// Finds the search node that crossed the corner's edge, so calcG can weight the
			// stretch from it back to the previous corner.
			while(currentNode != null && currentNode.edge != nextCnOpt.edge)
				currentNode = currentNode.parent;
			assert currentNode != null;

			double calcedG = currentNode != null ? calcG(shortenedEdges, currentNode, nextCnOpt.edgePt, oldCn, distFactor) : oldCn.g
					+ oldCn.loc.distance(nextCnOpt.edgePt);
			oldCn = new CornerNode(nextCnOpt.edge, nextCnOpt.edgePt, calcedG, nextGoalPair.v1, nextGoalPair.v2);
		}
		assert false;
		return new Pair<>(oldCn, oldCn.loc);
	}

	/**
	 * Walks the edge sequence given by goal_edge and next_goal_data until it reaches the corner's
	 * own edge, classifying the segment from the corner to currentNext against each edge. When the
	 * classification flag is true, currentNext moves to the returned point on that edge and that
	 * edge is recorded. A false flag before anything is recorded returns a corner on the first
	 * edge, and a false flag afterwards stops the walk. The method returns the last recorded edge
	 * and point, or null if none was recorded.
	 */
	private static <T> NextCorner findNextCorner(Mesh mesh, SplitEdge[] shortenedEdges, CornerNode currentCN, IPathGoal goal,
	                                             T currentGoalData, Function<T, WingedEdge> goal_edge, Function<T, T> next_goal_data) {
		var currentNext = currentCN.nearestGoalPt.p;
		var currentNextEdge = currentCN.edge;
		var currentGoalPair = currentGoalData;
		// Scratch array reused by every classifySPEdge call.
		val t_v = new double[2];
		while (currentGoalPair != null && goal_edge.apply(currentGoalPair) != null && goal_edge.apply(currentGoalPair) != currentCN.edge) {
			val cls_p_t = StringPull.classifySPEdge(currentCN.loc, currentNext, goal_edge.apply(currentGoalPair), shortenedEdges, t_v);
			assert cls_p_t != null;
			if (cls_p_t.v1) {
				currentNext = cls_p_t.v2;
				currentNextEdge = goal_edge.apply(currentGoalPair);
				currentGoalPair = next_goal_data.apply(currentGoalPair);
			} else if(currentNextEdge == currentCN.edge) {
				val edge = goal_edge.apply(currentGoalData);
				// Uses the point from the classification when the first edge in the sequence was
				// the one tested, and otherwise the point on that edge closest to currentNext.
				var edgePt = currentGoalPair == currentGoalData ? cls_p_t.v2 : getClosestPointOnEdge(edge, shortenedEdges[edge.id], currentNext);
				return new NextCorner(edge, edgePt);
			}else
				break;
		}
		return currentNextEdge != currentCN.edge ? new NextCorner(currentNextEdge, currentNext) : null;
	}

	/**
	 * Computes g as the corner's g plus the distance from the corner to endPt, each stretch
	 * weighted by its triangle's distance factor. It walks from n back toward the corner's edge.
	 * Wherever the factor changes, it splits the corner-to-point line at that edge. Example: with
	 * factor 1 near endPt, factor 2 near the corner, 4 units from endPt to the split point, 3
	 * units from the split to the corner and a corner g of 10, d is 4·1 + 3·2 = 10 and the result
	 * is 20.
	 */
	private static double calcG(SplitEdge[] shortenedEdges, MTSearchNode n, Point3d endPt, CornerNode np, IDistFactor distFactor) {
		var traverse = n;
		double distFactor1 = distFactor.getDistFactor(traverse.dstTri);
		var lastClosest = endPt;
		val t_p = new double[2];
		double d = 0;
		//walk back to the corner, weighting each stretch by its distance factor
		while(traverse.edge != null && traverse.edge != np.edge && traverse.parent != null){
			double d2 = traverse.distFactor.getDistFactor(traverse.parent.dstTri);
			if(distFactor1 != d2){
				// Where the weighted stretch ends: the point on the crossing edge found by the
				// same line classification used for string pulling.
				var split_p = StringPull.classifySPEdge(np.loc, lastClosest, traverse.edge, shortenedEdges, t_p).v2;
				d += split_p.distance(lastClosest) * distFactor1;
				distFactor1 = d2;
				lastClosest = split_p;
			}
			traverse = traverse.parent;
		}
		d += np.loc.distance(lastClosest) * distFactor1;
		return np.g + d;
	}

	private static Point3d getClosestPointOnEdge(WingedEdge edge, SplitEdge se, Point3d destpt) {
		// The parameter of the point nearest destpt along the edge's base segment, which is then
		// moved by findClosest onto a travellable interval when the edge is shortened.
		var t = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, destpt);
		if(se == null) return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
		t = se.findClosest(t);
		assert !Double.isNaN(t);
		return se.get(t);
	}

	private static Point3d getMidpointOnEdge(WingedEdge edge, SplitEdge se) {
		if(se == null) return edge.base.midpoint();
		var t = se.findClosest(.5);
		assert !Double.isNaN(t);
		return se.get(t);
	}

	/**
	 * The root node is its own corner at the start point with g 0. h is the goal distance from the
	 * projected nearest goal, and the default distance factor is used because there is no incoming
	 * connection.
	 */
	private static MTSearchNode getStartNode(SplitEdge[] shortenedEdges, int id, IPathGoal goal, Tri t, WingedEdge edge, boolean landedOnEdge, Point3d startpt) {
		val p = goal.project(shortenedEdges, startpt);
		assert p != null;
		MTSearchNode sn = new MTSearchNode(id, null, t, edge, landedOnEdge, startpt, new CornerNode(edge, startpt, 0.0, p.v1, p.v2), 0.0,
				goal.getDistance(shortenedEdges, p.v1, startpt), 0.0, null, PathGen.DEFAULT_DIST_FACTOR);
		applyEdgeFilter(sn, t, edge);
		return sn;
	}

	/**
	 * Called on new nodes after construction, because children otherwise copy their parent's
	 * edgeFilter in the MTSearchNode constructor.
	 */
	private static void applyEdgeFilter(MTSearchNode sn, Tri t, WingedEdge edge) {
		//on a transport door of a transport node, skip the doors connected to that node
		if(t != null && t.node != null && t.node.isTransportNode() && edge != null && edge.isTransportDoor())
			sn.edgeFilter = rejectAllConnectedDoors(t.node);
	}

	/**
	 * Accepts every non-door edge and every door that is not adjacent to node, so it rejects only
	 * the doors connected to node.
	 */
	public static Predicate<SearchConnection> rejectAllConnectedDoors(ANode node) {
		return new APredicate<SearchConnection>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean test(SearchConnection sc) {
				return !sc.edge.isDoor() || !sc.edge.isAdjacent(node);
			}
		};
	}

	/**
	 * Samples several points along each crossed edge instead of choosing one. nextShortest keeps,
	 * for each edge, a list of nodes in sample order, and a sample's node is replaced only when a
	 * lower g reaches it. There is no closed set, so edges can be reached again from any triangle.
	 * The assert requires goals that report no remaining distance once reached.
	 */
	@AllArgsConstructor
	public static class AStarSampled implements IAStar, Serializable {
		private static final long serialVersionUID = 1L;
		public final int minSamples, maxSamples;
		public final double sampleDist;

		public AStarSampled(){
			this(DEF_MIN_SAMPLE_SEGS, DEF_MAX_SAMPLE_SEGS, DEF_SAMPLE_DIST);
		}

		@Override
		public IPathResult generatePath(Mesh mesh, Tri t, WingedEdge from, Vertex vertex, Point3d destpt, IPathGoal goal, double footradius,
		                                double maxMD, Predicate<PathChange> destsNeedsCheck, Consumer<DebugInfo> debugInfoCallback) {
			// No start triangle, or a nearest goal beyond maxMD, yields failure code 8; a goal
			// that cannot be reached at all yields code 2.
			if(t == null) return new PathFailure(8);

			val shortenedEdges = mesh.getShortenedEdges(footradius);

			val startpt = destpt;
			val md = goal.getMinDistance(shortenedEdges, startpt);
			if(Double.isInfinite(md)) return new PathFailure(2);
			if(md > maxMD) return new PathFailure(8);

			Consumer<MTSearchNode> nodeLogger = n -> {};
			// The DebugInfo is handed to the callback before the search and filled as nodes are
			// polled, so the callback holds a list that keeps growing.
			if(debugInfoCallback != null){
				val debugInfo = new DebugInfo(goal);
				nodeLogger = n -> {
					debugInfo.openedNodes.add(n);
				};
				debugInfoCallback.accept(debugInfo);
			}

			val nodes = new TreeSet<MTSearchNode>();
			val nextShortest = new HashMap<WingedEdge, List<MTSearchNode>>();
			int errs = 0;
			MTSearchNode dest = null;
			GoalDest goalDest = null;
			int nextId = getStartNodes(shortenedEdges, 0, startpt, t, from, vertex, goal,
			                                  destsNeedsCheck, nodes, new IdentityHashSet<>());

			// Parameter interval pair covering the whole edge, used when the edge has no shortened
			// version.
			double[] u_v_see_function = new double[]{0, 1};

			val pathChange = new PathChange();
			while (!nodes.isEmpty()) {
				val search = nodes.pollFirst();
				nodeLogger.accept(search);
				val nextIsect = search.destEdge();
				val goalResult = goal.testReached(pathChange.set(!search.landedOnEdge ? search.destTri() : null, nextIsect, search), search.destpt);
				if (goalResult != null) {
					assert goalResult.v2 == 0 : this.getClass().getSimpleName() + " cannot be used with goal type: " + goal.getClass().getSimpleName();
					dest = search;
					goalDest = goalResult.v1;
					break;
				}

				if (!search.landedOnEdge && search.dstTri != null) {
					for (val sc : search.dstTri.searchConnections) {
						if (!search.edgeFilter.test(sc)) continue;

						WingedEdge nextEdge = sc.edge;
						if(nextEdge == nextIsect) continue;
						if(nextEdge.isBoundary()) {
							// errs gathers why candidate edges were dropped: bit 1 for boundary
							// edges, bit 2 for fully blocked shortened edges and bit 4 for edges
							// rejected by the predicate. The bits are returned only if no path is
							// found.
							errs |= 1;
							continue;
						}

						SplitEdge splitEdge = shortenedEdges[nextEdge.id];
						if(splitEdge != null && splitEdge.splits.length == 0){
							errs |= 2;
							continue;
						}
						Tri newt = sc.tri;

						boolean landedOnEdge = false;
						if(!destsNeedsCheck.test(pathChange.set(newt, nextEdge, search))){
							if(newt == null || !destsNeedsCheck.test(pathChange.set(null, nextEdge, search))) {
								errs |= 4;
								continue;
							}
							landedOnEdge = true;
						}

						// Pairs of start and end parameters, one pair for each travellable
						// interval.
						val edgeSegments = splitEdge == null ? u_v_see_function : splitEdge.splits;

						//sampled nodes of this edge, in sample order
						var edgeNodes = nextShortest.computeIfAbsent(nextEdge, __ -> new ArrayList<>());
						// On the first visit to an edge, sample nodes are appended. On later
						// visits, index_nodes0 walks the existing list in the same order, because
						// the same splits and length always give the same sample count.
						var nodes0 = edgeNodes.isEmpty() ? null : edgeNodes;
						int index_nodes0 = 0;
						for (var se_index = 0; se_index < edgeSegments.length;) {
							var start_u = edgeSegments[se_index++];
							var end_v = edgeSegments[se_index++];
							double dist = nextEdge.base.length();
							// Example: an interval from 0 to 1 on an edge of length 2 with
							// sampleDist 0.5 gives ceil(4) = 4, clamped to 3 samples at parameters
							// 1/6, 1/2 and 5/6.
							int sampled = Math.min(Math.max(minSamples, (int)Math.ceil((end_v - start_u) * dist / sampleDist)), maxSamples);
							double inc = .5 / sampled, incStep = 1.0 / sampled;
							for (int s = 0; s < sampled; s++, index_nodes0++) {
								double t0 = theUtil.lerp(start_u, end_v, inc + s * incStep);
								val pt = nextEdge.base.get(t0);

								var searchAtPt = nodes0 != null ? nodes0.get(index_nodes0) : null;

								val d0 = PathGen.getCost(search.dstTri, search.destpt.distance(pt));
								double g = search.g + d0;
								// Reuses the stored h of an existing sample node, f minus g,
								// instead of querying the goal again.
								double h = searchAtPt != null ? searchAtPt.f - searchAtPt.g : goal.getMinDistance(shortenedEdges, pt);
								if(g + h > maxMD) {
									// Pruned samples append null on first visit so that the list
									// indices stay aligned with the sample order.
									if (nodes0 == null) edgeNodes.add(null);
									continue;
								}

								if (searchAtPt == null) {
									searchAtPt = new MTSearchNode(nextId, search, newt, nextEdge, landedOnEdge, pt, search.corner, g, h, search.destpt.distance(pt),
									                              null, sc.distFactor);
									nextId++;
									if (nodes0 != null) nodes0.set(index_nodes0, searchAtPt);
									else edgeNodes.add(searchAtPt);

									nodes.add(searchAtPt);
								} else if (g < searchAtPt.g) {
									// Found a shorter way to the same sample point
									nodes.remove(searchAtPt);
									searchAtPt = new MTSearchNode(nextId, search, newt, nextEdge, landedOnEdge, pt, search.corner, g, h, search.destpt.distance(pt),
									                              null, sc.distFactor);
									nextId++;
									nodes0.set(index_nodes0, searchAtPt);

									nodes.add(searchAtPt);
								}
							}
						}
					}
				}
			}

			if (dest != null) {
				return new AStarSuccess(dest, goalDest, true);
			} else
				return new PathFailure(errs);
		}
	}

	/**
	 * Keeps at most one open node per edge in nextShortest and marks an edge closed in isectSet
	 * once a node on it has been expanded. The next node's position comes from the chosen
	 * IGetNextNode. Goals that report a remaining distance are handled by requeuing the node with
	 * that distance as h and its dest set. The search ends when such a node is polled or when a
	 * goal is reached with zero remaining distance.
	 */
	public static class AStarSingle implements IAStar, Serializable {
		private static final long serialVersionUID = 1L;
		public final IGetNextNode nextNode;

		public AStarSingle(){
			this(DEFAULT_NEXT_NODE.getNextNode);
		}

		public AStarSingle(IGetNextNode nextNode) {
			this.nextNode = nextNode;
		}

		@Override
		public IPathResult generatePath(Mesh mesh, Tri t, WingedEdge from, Vertex vertex, Point3d destpt, IPathGoal goal, double footradius,
		                                double maxMD, Predicate<PathChange> destsNeedsCheck, Consumer<DebugInfo> debugInfoCallback) {
			if(t == null) return new PathFailure(8);

			val shortenedEdges = mesh.getShortenedEdges(footradius);

			val startpt = destpt;
			val md = goal.getMinDistance(shortenedEdges, startpt);
			if(Double.isInfinite(md)) return new PathFailure(2);
			if(md > maxMD) return new PathFailure(8);

			Consumer<MTSearchNode> nodeLogger = n -> {};
			if(debugInfoCallback != null){
				val debugInfo = new DebugInfo(goal);
				nodeLogger = n -> {
					debugInfo.openedNodes.add(n);
				};
				debugInfoCallback.accept(debugInfo);
			}

			val nodes = new TreeSet<MTSearchNode>();
			val isectSet = new IdSet<WingedEdge>();
			val nextShortest = new LinkedIdentityHashMap<WingedEdge, MTSearchNode>();
			int errs = 0;
			MTSearchNode dest = null;
			GoalDest goalDest = null;
			val nextId = new MutableInt();

			nextId.set(getStartNodes(shortenedEdges, nextId.val, startpt, t, from, vertex, goal,
			           destsNeedsCheck, nodes, isectSet));

			val startTriPoint = new TriPoint(t, startpt);

			val pathChange = new PathChange();
			// Drops null nodes and nodes whose f exceeds maxMD. It replaces the open node for an
			// edge only when the new g is lower, and advances the id only when a node is actually
			// queued, so a rejected candidate's id is reused.
			BiConsumer<WingedEdge, MTSearchNode> nodeAdder = (nextEdge, sn) -> {
				if(sn == null) return;
				if(sn.f > maxMD) return;
				var sn2 = nextShortest.get(nextEdge);
				if(sn2 == null || sn.g < sn2.g){
					if(sn2 != null) nodes.remove(sn2);
					nodes.add(sn);
					nextShortest.put(nextEdge, sn);

					nextId.preInc();
				}
			};
			while (!nodes.isEmpty()) {
				val search = nodes.pollFirst();
				nodeLogger.accept(search);

				// A node with dest set was requeued with its remaining goal distance in f, so
				// polling it means nothing with a smaller f is left open.
				if(search.dest != null){
					dest = search;
					goalDest = search.dest;
					break;
				}

				val nextIsect = search.destEdge();
				val goalResult = goal.testReached(pathChange.set(!search.landedOnEdge ? search.destTri() : null, nextIsect, search), search.destpt);
				if (goalResult != null) {
					if(!theUtil.eq0(goalResult.v2, 1e-6)){	//requeue the node with the remaining goal distance added
						// Clearing the edge's entry lets nodeAdder accept the requeued node
						// whatever its g. Its length step is the parent-to-node difference, so its
						// length matches that of search.
						nextShortest.remove(nextIsect);
						nodeAdder.accept(nextIsect, new MTSearchNode(nextId.val, search.parent, search.dstTri,
													search.edge, search.landedOnEdge, search.destpt, search.corner, search.g, goalResult.v2,
													search.parent != null ? search.length - search.parent.length : search.length,
													goalResult.v1, search.distFactor));
					}else {
						dest = search;
						goalDest = goalResult.v1;
						break;
					}
				}

				if (!search.landedOnEdge && search.dstTri != null) {
					// The edge is closed after its node is polled; later candidates on it are
					// blocked by the isectSet check below.
					if(nextIsect != null) {
						isectSet.add(nextIsect);
						nextShortest.remove(nextIsect);
					}

					for (val sc : search.dstTri.searchConnections) {
						if (!search.edgeFilter.test(sc)) continue;

						WingedEdge nextEdge = sc.edge;
						if(nextEdge == nextIsect || isectSet.contains(nextEdge)) continue;
						if(nextEdge.isBoundary()) {
							errs |= 1;
							continue;
						}

						SplitEdge splitEdge = shortenedEdges[nextEdge.id];
						if(splitEdge != null && splitEdge.splits.length == 0){
							errs |= 2;
							continue;
						}
						Tri newt = sc.tri;

						boolean landedOnEdge = false;
						if(!destsNeedsCheck.test(pathChange.set(newt, nextEdge, search))){
							if(newt == null || !destsNeedsCheck.test(pathChange.set(null, nextEdge, search))) {
								errs |= 4;
								continue;
							}
							landedOnEdge = true;
						}

						// Placement and cost of the candidate come from the configured strategy,
						// by default the fast string pull.
						MTSearchNode sn = nextNode.get(mesh, shortenedEdges, startTriPoint, goal, footradius, nextId.val, search, newt, nextEdge, landedOnEdge, sc.distFactor);
						nodeAdder.accept(nextEdge, sn);
					}
				}
			}

			if (dest != null) {
				return new AStarSuccess(dest, goalDest, true);
			} else
				return new PathFailure(errs);
		}
	}

	/**
	 * Each candidate gets a full string pull from the start, and no closed set or per-edge
	 * deduplication is used. Only edges already on the candidate's own parent chain are skipped.
	 * The number of open nodes can therefore grow far beyond the number of edges. The result is
	 * returned with needsCleanup false.
	 */
	public static class AStarStringPull implements IAStar, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public IPathResult generatePath(Mesh mesh, Tri t, WingedEdge from, Vertex vertex, Point3d destpt, IPathGoal goal, double footradius,
		                                double maxMD, Predicate<PathChange> destsNeedsCheck, Consumer<DebugInfo> debugInfoCallback) {
			if(t == null) return new PathFailure(8);

			val shortenedEdges = mesh.getShortenedEdges(footradius);

			val startpt = destpt;
			val md = goal.getMinDistance(shortenedEdges, startpt);
			if(Double.isInfinite(md)) return new PathFailure(2);
			if(md > maxMD) return new PathFailure(8);

			Consumer<MTSearchNode> nodeLogger = n -> {};
			if(debugInfoCallback != null){
				val debugInfo = new DebugInfo(goal);
				nodeLogger = n -> {
					debugInfo.openedNodes.add(n);
				};
				debugInfoCallback.accept(debugInfo);
			}

			val nodes = new TreeSet<MTSearchNode>();
			int errs = 0;
			MTSearchNode dest = null;
			GoalDest goalDest = null;
			int nextId = getStartNodes(shortenedEdges, 0, startpt, t, from, vertex, goal,
			                                  destsNeedsCheck, nodes, new IdentityHashSet<>());

			val pathChange = new PathChange();
			while (!nodes.isEmpty()) {
				val search = nodes.pollFirst();
				nodeLogger.accept(search);
				val nextIsect = search.destEdge();

				val goalResult = goal.testReached(pathChange.set(!search.landedOnEdge ? search.destTri() : null, nextIsect, search), search.destpt);
				if (goalResult != null) {
					assert goalResult.v2 == 0 : this.getClass().getSimpleName() + " cannot be used with goal type: " + goal.getClass().getSimpleName();
					dest = search;
					goalDest = goalResult.v1;
					break;
				}

				if (!search.landedOnEdge && search.dstTri != null) {
					for (val sc : search.dstTri.searchConnections) {
						if (!search.edgeFilter.test(sc)) continue;

						WingedEdge nextEdge = sc.edge;
						if(search.contains(nextEdge)) continue;	//prevent retreading edges already on this path
						if(nextEdge.isBoundary()) {
							errs |= 1;
							continue;
						}

						SplitEdge splitEdge = shortenedEdges[nextEdge.id];
						if(splitEdge != null && splitEdge.splits.length == 0){
							errs |= 2;
							continue;
						}
						Tri newt = sc.tri;

						boolean landedOnEdge = false;
						if(!destsNeedsCheck.test(pathChange.set(newt, nextEdge, search))){
							if(newt == null || !destsNeedsCheck.test(pathChange.set(null, nextEdge, search))) {
								errs |= 4;
								continue;
							}
							landedOnEdge = true;
						}

						MTSearchNode sn = AStar.getNextNodeStringPullFull(mesh, shortenedEdges, new TriPoint(t, startpt), goal, footradius, nextId, search, newt, nextEdge, landedOnEdge, sc.distFactor);
						// Candidates over maxMD are dropped, and the id advances only for nodes
						// that are queued.
						if(sn.f > maxMD) continue;
						nodes.add(sn);
						nextId++;
					}
				}
			}

			if (dest != null) {
				return new AStarSuccess(dest, goalDest, false);
			} else
				return new PathFailure(errs);
		}
	}

	/**
	 * Successful result holding the final search node and the goal destination it reached.
	 * AStarSingle and AStarSampled set needsCleanup to true, and AStarStringPull sets it to false.
	 */
	public static class AStarSuccess implements IPathResult {
		public final MTSearchNode node;
		public final GoalDest goalReached;
		public final boolean needsCleanup;

		public AStarSuccess(MTSearchNode node, GoalDest goalReached, boolean needsCleanup) {
			this.node = node;
			this.goalReached = goalReached;
			this.needsCleanup = needsCleanup;
		}
		
		@Override
		public boolean isSuccessful() {
			return true;
		}
		
		@Override
		public double getLength() {
			// Adds the straight distance from the final node's point to the goal point when the
			// goal destination has one.
			double base = node.length;
			if(goalReached.point != null)
				base += node.destpt.distance(goalReached.point.p);
			return base;
		}

		@Override
		public double getCost() {
			// Like getLength, but the last leg is weighted by PathGen.getCost in the goal point's
			// triangle.
			double base = node.g;
			if(goalReached.point != null)
				base += PathGen.getCost(goalReached.point.tri, node.destpt.distance(goalReached.point.p));
			return base;
		}

		@Override
		public List<TriPoint> getPoints() {
			var list = new ArrayList<TriPoint>();
			var n = node;
			if(node.dstTri == null) {
				assert goalReached.edge != null && goalReached.edge.isExit();
				var dtri = node.parent != null ? node.parent.dstTri : node.edge.getAdjTri(null);
				assert dtri != null;
				list.add(new TriPoint(dtri, node.destpt, node.edge));
				n = node.parent;
			}else{
				if(goalReached.point != null) {
					TriPoint another = new TriPoint(node.dstTri, node.destpt, node.edge);
					if(!goalReached.point.tolEquals(another, 1E-12)) {
						list.add(goalReached.point);
					}
					list.add(another);
					n = node.parent;
				}
			}
			while(n != null){
				assert n.dstTri != null;
				list.add(new TriPoint(n.dstTri, n.destpt, n.edge));
				n = n.parent;
			}
			return theUtil.reverse(list);
		}
		
		@Override
		public int getFailureCodes() {
			return 0;
		}
	}

	/**
	 * Apex of the fast string pull: the edge it lies on, its location, the cost to reach it and
	 * its nearest goal with that goal's point. equals compares the edge by identity and g and loc
	 * by value.
	 */
	public static class CornerNode implements Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final Point3d loc;
		public final double g;
		public final GoalDest nearestGoal;
		public final TriPoint nearestGoalPt;

		public CornerNode(WingedEdge edge, Point3d loc, double g, GoalDest goal, TriPoint goalPt) {
			this.edge = edge;
			this.loc = loc;
			this.g = g;
			this.nearestGoal = goal;
			this.nearestGoalPt = goalPt;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof CornerNode && ((CornerNode)obj).edge == edge && ((CornerNode)obj).g == g && ((CornerNode)obj).loc.equals(loc);
		}
	}

	/**
	 * Debug record of the goal and of every node polled during one search, in polling order.
	 */
	public static class DebugInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final List<MTSearchNode> openedNodes = new ArrayList<>();
		public final IPathGoal goal;
		public DebugInfo(IPathGoal goal){
			this.goal = goal;
		}
	}

	/**
	 * Interface for a triangle-corridor based pathfinding algorithm
	 */
	public interface IAStar extends IPathGen {
		@Override
		IPathResult generatePath(Mesh mesh, Tri t, WingedEdge from, Vertex vertex, Point3d destpt, IPathGoal goal, double footradius,
		                         double maxMD, Predicate<PathChange> destsNeedsCheck, Consumer<DebugInfo> debugInfoCallback);
	}

	/**
	 * Common signature of the four getNextNode* generators, referenced through NextNodeType.
	 */
	public interface IGetNextNode {
		MTSearchNode get(Mesh mesh, SplitEdge[] shortenedEdges, TriPoint startTriPoint, IPathGoal goal,
		                 double footradius, int nextId, MTSearchNode last, Tri newt, WingedEdge nextEdge,
		                 boolean landedOnEdge, IDistFactor distance);
	}

	/**
	 * Search node linked to its parent. Every field is final except edgeFilter, which
	 * applyEdgeFilter may replace. f is g plus h, pathCount is the depth starting at 1 for the
	 * root, and length is the sum of the straight steps. ancestorRoomChange links to the most
	 * recent ancestor where the ANode changed, which lets isVisited check each room without
	 * walking every node.
	 */
	public static class MTSearchNode implements IPathHistory, Serializable, Comparable<MTSearchNode> {
		static final long serialVersionUID = 1L;
		public final int id;

		public final MTSearchNode parent;
		public final int pathCount;
		public final double g //cost
				, f //estimate to goal + g
				, length //path length
				;

		public final WingedEdge edge;
		public final boolean landedOnEdge;
		public final Tri dstTri;
		public final Point3d destpt;

		public final CornerNode corner;
		public final GoalDest dest;

		public Predicate<SearchConnection> edgeFilter;
		public final IDistFactor distFactor;
		public final MTSearchNode ancestorRoomChange;
		public final int numAncestorRooms;

		public static MTSearchNode newDestNode(int id, SplitEdge[] shortenedEdges, MTSearchNode last, Tri t, WingedEdge edge, boolean landedOnEdge, Point3d destpt,
		                                       CornerNode np, IPathGoal goal, GoalDest dest, IDistFactor distFactor) {
			var d0 = last.destpt.distance(destpt);
			var g = last.g + PathGen.getCost(last.dstTri, d0);
			var h = goal.getMinDistance(shortenedEdges, destpt);
			return new MTSearchNode(id, last, t, edge, landedOnEdge, destpt, np, g, h
					, d0,
					dest, distFactor);
		}

		public MTSearchNode(int id, MTSearchNode parent, Tri t, WingedEdge edge, boolean landedOnEdge, Point3d destpt, CornerNode np, double g, double h,
		                    double d, GoalDest dest, IDistFactor distFactor) {
			// Precondition: a node has a triangle unless it sits on an exit edge.
			assert t != null || edge != null && edge.isExit();
			this.id = id;
			this.parent = parent;

			this.dest = dest;
			this.edge = edge;
			this.landedOnEdge = landedOnEdge;
			this.dstTri = t;
			this.destpt = destpt;

			this.corner = np;
			this.distFactor = distFactor;

			this.g = g;
			this.f = g + h;
			if(parent == null){
				this.edgeFilter = Predicates.alwaysTrue();
				this.pathCount = 1;
				this.length = 0;
				this.ancestorRoomChange = null;
				this.numAncestorRooms = 0;
			}else{
				assert parent.dstTri != null;
				this.pathCount = parent.pathCount + 1;
				this.length = parent.length + d;
				this.edgeFilter = parent.edgeFilter;

				// Example: for a root r in room A, a child n1 in A records r, a grandchild n2 in A
				// inherits r, and a node after n2 whose parent is in room B records that parent
				// and counts 2 rooms.
				if(parent.dstTri != null && (parent.ancestorRoomChange == null || parent.dstTri.node != parent.ancestorRoomChange.dstTri.node)){
					this.ancestorRoomChange = parent;
					this.numAncestorRooms = parent.numAncestorRooms + 1;
				}else{
					this.ancestorRoomChange = parent.ancestorRoomChange;
					this.numAncestorRooms = parent.numAncestorRooms;
				}
			}
		}

		@Override
		public boolean isVisited(ANode node) {
			// An edge-only node does not count as being inside its triangle's room; its ancestors'
			// rooms are checked through the recorded room changes.
			if(!landedOnEdge && destTri() != null && destTri().node == node) return true;

			for(var roomChange = ancestorRoomChange; roomChange != null; roomChange = roomChange.ancestorRoomChange){
				assert !roomChange.landedOnEdge;
				if(roomChange.destTri() != null && roomChange.destTri().node == node)
					return true;
			}

			return false;
		}

		/**
		 * Linear walk over the whole parent chain, so its cost grows with path depth.
		 */
		public boolean contains(WingedEdge edge){
			MTSearchNode curr = this;
			while(curr != null){
				if(edge == curr.edge) return true;
				curr = curr.parent;
			}
			return false;
		}

		public Tri destTri() {
			return dstTri;
		}

		public WingedEdge destEdge() {
			return edge;
		}

		public Point3d destPt() {
			return destpt;
		}

		public double distToDest() {
			return parent != null ? parent.destpt.distance(destpt) : 0;
		}

		public int getPathCount() {
			return pathCount;
		}

		/**
		 * Orders by f, then by shorter pathCount, then by id. It returns 0 only for nodes that are
		 * equal by value, so distinct nodes with the same f are all kept in the TreeSet. A
		 * value-equal duplicate is treated as already present. Example: with equal f, pathCount 3
		 * ranks before pathCount 4.
		 */
		@Override
		public int compareTo(MTSearchNode n2) {
			int cmp = Double.compare(f, n2.f);
			if (cmp == 0) {
				if (equals(n2)) return 0;

				int aLen = this.getPathCount();
				int bLen = n2.getPathCount();

				assert id != n2.id;	//ids come from a per-search counter
				return aLen == bLen ? Integer.signum(id - n2.id) : Integer.signum(aLen - bLen);
			}
			return cmp;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof MTSearchNode)) return false;

			MTSearchNode auto = (MTSearchNode) obj;
			// Equality by value over g, f, landedOnEdge, triangle, edge and point, ignoring id and
			// parent.
			return g == auto.g && f == auto.f && landedOnEdge == auto.landedOnEdge && Objects.equals(dstTri, auto.dstTri) 
					&& Objects.equals(edge, auto.edge) && destpt.equals(auto.destpt);
		}
		
		@Override
		public String toString() {
			if(parent == null)
				return "Node[f=" + truncate(f) + " pt=" + destPt().toString() + "]";
			else
				return "..." + "Node[f=" + truncate(f) + " pt=" + destPt().toString() + "]";
		}
		
		/**
		 * Truncates toward zero to two decimals for display, so 3.149 becomes 3.14 and -1.239
		 * becomes -1.23.
		 */
		private double truncate(double f) {
			int i = (int)(f*100);
			return (double)i / 100;
		}
	}

	/**
	 * A corner found by findNextCorner: the edge it lies on and the point on that edge.
	 */
	static class NextCorner {
		public final WingedEdge edge;
		public final Point3d edgePt;
		public NextCorner(WingedEdge edge, Point3d edgePt) {
			this.edge = edge;
			this.edgePt = edgePt;
		}
	}

	/**
	 * Names each next-node placement strategy; STRING_PULL_FAST is the default used by
	 * AStarSingle.
	 */
	public enum NextNodeType {
		MIDPOINT(AStar::getNextNodeMidpoint),
		CLOSEST_POINT(AStar::getNextNodeClosestPoint),
		STRING_PULL_FAST(AStar::getNextNodeStringPull),
		STRING_PULL_FULL(AStar::getNextNodeStringPullFull);

		public final IGetNextNode getNextNode;
		NextNodeType(IGetNextNode getNextNode){
			this.getNextNode = getNextNode;
		}
	}
}
