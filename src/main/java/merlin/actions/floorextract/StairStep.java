/*
 * Turns clusters of imported stair treads into EgressStair regions. createStairs first walks every
 * tread reachable through outgoing links and reports their faces as visited. It then repeatedly
 * climbs upward links whose riser edges stay parallel and keep one horizontal direction. Each
 * flight of two or more risers goes to addStair, which builds the boundary from the overlap of the
 * first and last riser edges and works out rise and run. The top tread then becomes a landing from
 * which another flight may start.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.floorextract.GenerateModelFromBIM.ExtractProps;
import merlin.data.egress.geom.EgressStair;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.units.UnitDouble;

/**
 * One tread of imported stair geometry: a set of connected faces, and its links to the treads one
 * riser above or below it. Each link pairs an edge of this tread with the edge of the other tread
 * on the same riser line.
 */
class StairStep {
	/**
	 * The set is stored as passed in, so it stays shared with the caller.
	 */
	final Set<Face> faces;
	/**
	 * Outgoing links in the order they were added; flight building tries them in this order.
	 */
	final List<StairStepConnection> connections = new ArrayList<>();

	StairStep(Set<Face> faces) {
		this.faces = faces;
	}

	/** A tread links to itself never, and to another tread at most once. */
	boolean canConnect(StairStepConnection conn) {
		// Refuses links that do not start at this tread or that would point back to it.
		if (conn.from != this || conn.to == this)
			return false;
		// Refuses a second link to the same tread, or one equal to a link already present.
		for (StairStepConnection c : connections)
			if (c.to == conn.to || c.equals(conn))
				return false;
		return true;
	}

	void connect(StairStepConnection conn) {
		connections.add(conn);
	}

	private static double z(Edge e) {
		return GenerateModelFromBIM.getZ(e);
	}

	private static boolean goesUp(StairStepConnection c) {
		// A link climbs only when the other edge sits strictly higher; level links count as not
		// going up.
		return z(c.toEdge) > z(c.fromEdge);
	}

	/** Horizontal direction from the riser line of a to that of b. */
	private static Vector3d travel(StairStepConnection a, StairStepConnection b) {
		Point3d ma = mid(a.fromEdge);
		Point3d mb = mid(b.fromEdge);
		// Z is dropped so only the plan direction counts: midpoints (0,0) and (0,0.3) give
		// (0,0.3,0).
		return new Vector3d(mb.x - ma.x, mb.y - ma.y, 0);
	}

	private static Point3d mid(Edge e) {
		Point3d p = new Point3d(e.v1.loc);
		// Interpolating at 0.5 gives the midpoint of the two vertex locations.
		p.interpolate(e.v2.loc, 0.5);
		return p;
	}

	/**
	 * Turns the flights of the treads linked to this one into stairs. A flight climbs tread by
	 * tread over parallel risers in one direction; it needs at least two risers. The lowest and
	 * highest treads of a flight stay as landings: the stair runs from the first riser line to the
	 * last, and its faces in between are reported as used. Every tread reached is reported as
	 * visited.
	 */
	void createStairs(ExtractProps eprops, Supplier<String> names, Consumer<? super EgressStair> addRegion,
			Consumer<Face> usedFace, Consumer<Face> visitedFace, Consumer<Edge> edgeSplitter) {
		// All treads linked to this one
		List<StairStep> steps = new ArrayList<>();
		Set<StairStep> seen = new IdentityHashSet<>();
		Deque<StairStep> todo = new ArrayDeque<>();
		// Depth-first walk; a tread is added to seen when it is queued, so it is taken only once.
		todo.push(this);
		seen.add(this);
		while (!todo.isEmpty()) {
			StairStep s = todo.pop();
			steps.add(s);
			// Faces are reported as visited whether or not they later end up in a stair.
			s.faces.forEach(visitedFace);
			// Only links out of each tread are followed, so a tread that merely links into this
			// cluster is not reached.
			for (StairStepConnection c : s.connections)
				if (seen.add(c.to))
					todo.push(c.to);
		}

		// Flights start at treads with no riser below them, and at the landing atop each stair.
		Set<StairStep> inFlight = new IdentityHashSet<>();
		Set<StairStep> landings = new IdentityHashSet<>();
		// Every tread gets one try as a start; landings are pushed back onto the front when a
		// flight ends at them.
		Deque<StairStep> starts = new ArrayDeque<>(steps);
		while (!starts.isEmpty()) {
			StairStep bottom = starts.pop();
			// A start is skipped unless it is a fresh landing, or it has no level or downward link
			// and is in no flight. landings.remove both tests for the landing mark and uses it up.
			if (!landings.remove(bottom)
					&& (bottom.connections.stream().anyMatch(c -> !goesUp(c)) || inFlight.contains(bottom)))
				continue;
			List<StairStepConnection> flight = new ArrayList<>();
			StairStep cur = bottom;
			while (cur != null) {
				StairStepConnection next = null;
				for (StairStepConnection c : cur.connections) {
					// Passes over level or downward links, links into a tread already in a flight,
					// and links back to the start.
					if (!goesUp(c) || inFlight.contains(c.to) || c.to == bottom)
						continue;
					if (!flight.isEmpty()) {
						StairStepConnection prev = flight.get(flight.size() - 1);
						if (!GenerateModelFromBIM.testParallel(prev.fromEdge, c.fromEdge))
							continue;
						// The flight keeps its direction: each riser lies beyond the one before.
						if (flight.size() > 1 && travel(flight.get(flight.size() - 2), prev).dot(travel(prev, c)) <= 0)
							continue;
					}
					next = c;
					// The first link that passes is taken; other links from this tread are not
					// tried for this flight.
					break;
				}
				if (next == null)
					break;
				flight.add(next);
				// The tread left behind is marked, so no later flight passes through it.
				inFlight.add(cur);
				cur = next.to;
			}
			// The top tread is marked even when the flight is too short; it can only start again
			// if it becomes a landing.
			inFlight.add(cur);
			// A single riser link is a lone step and makes no stair.
			if (flight.size() >= 2) {
				addStair(flight, names, addRegion, usedFace, edgeSplitter);
				landings.add(cur);
				// Pushing the landing to the front makes the next pop try a flight from it, even
				// though it is already marked in a flight.
				starts.push(cur);
			}
		}
	}

	private static void addStair(List<StairStepConnection> flight, Supplier<String> names,
			Consumer<? super EgressStair> addRegion, Consumer<Face> usedFace, Consumer<Edge> edgeSplitter) {
		StairStepConnection first = flight.get(0);
		StairStepConnection last = flight.get(flight.size() - 1);
		Edge e1 = first.fromEdge;
		Edge e2 = last.toEdge;

		// The stretch the two end edges share, as parameters on each edge.
		double[] o1 = GenerateModelFromBIM.getOverlap2dE1(e1, 0, 1, e2, 0, 1);
		// e2's overlap is measured only against the stretch of e1 already found, so both ends span
		// the same width.
		double[] o2 = GenerateModelFromBIM.getOverlap2dE1(e2, 0, 1, e1, o1[0], o1[1]);
		LineSeg ls1 = new LineSeg(e1.v1.loc, e1.v2.loc);
		LineSeg ls2 = new LineSeg(e2.v1.loc, e2.v2.loc);
		Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(ls1, ls2, o1[0], o1[1], o2[0], o2[1]);
		// Without a boundary the flight makes no stair, and its faces and edges are not reported
		// as used or split.
		if (boundary == null)
			return;

		int risers = flight.size();
		double totalRise = z(e2) - z(e1);
		// Horizontal distance between the first and last riser lines, over the treads between them.
		Point3d m2 = mid(e2);
		double dx = e1.v2.loc.x - e1.v1.loc.x, dy = e1.v2.loc.y - e1.v1.loc.y;
		double len = Math.sqrt(dx * dx + dy * dy);
		// The cross product over len is the plan distance from e2's midpoint to e1's line, shared
		// over risers - 1 treads. For example, 2.5 m with 6 risers gives 0.5 m. A zero-length e1
		// gives 0 instead of dividing by zero.
		double run = len > 0
				? Math.abs((m2.x - e1.v1.loc.x) * dy - (m2.y - e1.v1.loc.y) * dx) / len / (risers - 1)
				: 0;

		// The doors are the overlap stretches taken on each edge's curve: the bottom one on e1 and
		// the top one on e2.
		LineSeg door1 = new LineSeg(e1.curve.get(o1[0]), e1.curve.get(o1[1]));
		LineSeg door2 = new LineSeg(e2.curve.get(o2[0]), e2.curve.get(o2[1]));
		// Riser height is the total rise split evenly: 1.8 m over 10 risers gives 0.18 m. Both
		// values are tagged as metres.
		EgressStair stair = new EgressStair(names.get(), null, null, door1, door2,
				new UnitDouble(totalRise / risers, SI.METER), new UnitDouble(run, SI.METER), boundary);

		// Both end riser edges go to the caller's splitter before the stair is added.
		edgeSplitter.accept(e1);
		edgeSplitter.accept(e2);
		// The treads between the landings are covered by the stair.
		for (int i = 1; i < flight.size(); i++)
			flight.get(i).from.faces.forEach(usedFace);
		addRegion.accept(stair);
	}
}
