/*
 * Factory for the PathChange predicates that constrain a path search. Stateless filters come back
 * as shared singletons. Filters built from arguments come back as new objects that compare by
 * value, and the two that wrap a predicate return Predicates.alwaysTrue() instead when the input
 * already accepts everything. getDoorDir is the shared helper the door-direction filters call
 * after they have checked the step type.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

public class PathFilters
{
	/**
	 * Both returns are shared singletons, so callers may compare them by identity.
	 */
	public static Predicate<PathChange> rejectInvalidOnewayCrossings() {
		return PathFilters$RejectOnewayDoors.INSTANCE;
	}
	public static Predicate<PathChange> rejectBlockedTriCrossings() {
		return PathFilters$RejectBlockingEdges.INSTANCE;
	}

	/**
	 * With allowEscape, a triangle entry is rejected only when the triangle
	 * across the edge matches the filter and the entered one does not.
	 * Otherwise every entered triangle must match the filter.
	 */
	public static Predicate<PathChange> filterTriangles(final boolean allowEscape, final Predicate<Tri> filter) {
		// If Predicates.alwaysTrue reports the filter accepts everything, the shared always-true
		// predicate is returned instead of a wrapper, whatever allowEscape is.
		if(Predicates.alwaysTrue(filter)) {
			return Predicates.alwaysTrue();
		}
		return allowEscape ? new PathFilters$EscapeFilter(filter) : new PathFilters$TriToPathFilter(filter);
	}

	public static Predicate<PathChange> filterEdges(final Predicate<WingedEdge> filter) {
		// Same shortcut as filterTriangles; otherwise path begins pass and every crossed edge is
		// tested.
		return Predicates.alwaysTrue(filter) ? Predicates.alwaysTrue() : new PathFilters$EdgeToPathFilter(filter);
	}

	/**
	 * Matches the crossed edge itself, while the ANode overload matches any edge whose door node
	 * is the given one.
	 */
	public static Predicate<PathChange> acceptDoorDir(final WingedEdge edge, final DoorDir dir) {
		return new PathFilters$AcceptDoorEdgeDir(edge, dir);
	}

	public static Predicate<PathChange> acceptDoorDir(final ANode door, final DoorDir dir) {
		return new PathFilters$AcceptDoorDir(door, dir);
	}

	/**
	 * Accepts entries into the node's triangles across edges that join two different nodes.
	 */
	public static Predicate<PathChange> acceptNodeCorrections(final ANode node) {
		return new PathFilters$NodeCorrectionFilter(node);
	}

	/**
	 * Accepts any step whose entered triangle is this exact one.
	 */
	public static Predicate<PathChange> acceptTriCorrections(final Tri tri) {
		return new PathFilters$TriCorrectionFilter(tri);
	}

	/**
	 * Shared singleton, like the two reject filters.
	 */
	public static Predicate<PathChange> escapeElevator() {
		return PathFilters$EscapeElevator.INSTANCE;
	}

	/**
	 * Valid only for TRI_ENTER. With assertions disabled, a change whose edge is null throws a
	 * NullPointerException, so callers check the type first.
	 */
	static DoorDir getDoorDir(final PathChange change) {
		assert change.getType() == PathChange$Type.TRI_ENTER;
		return change.edge.getExitDir(change.tri);
	}
}
