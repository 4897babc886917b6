/*
 * Lists the kinds of mesh geometry, giving each constant a fixed priority, a face flag and a door
 * flag.
 */
package merlin.io.inferno;

/**
 * What a piece of geometry handed to the simulator's mesh stands for. Faces become walkable
 * triangles; the other types are edges. Where pieces overlap in the mesh, the type with the lowest
 * priority value decides: a door over a wall, a wall over the floor it bounds, the floor over a
 * blockage on it, and a constriction edge only where nothing else lies.
 */
public enum InfernoType {
	EXIT_DOOR(0, false, true),
	INTERNAL_DOOR(1, false, true),
	BOUNDARY(2, false, false),
	STAIR(3, true, false),
	OPEN(4, true, false),
	REMOVABLE(5, true, false),
	CONSTRICTION(6, false, false);

	/** Lower values win where geometry overlaps. */
	public final int priority;
	/** Faces are added to the mesh as faces, the others as curves. */
	public final boolean face;
	/**
	 * True only for EXIT_DOOR and INTERNAL_DOOR, which also hold the two lowest priorities, so a
	 * door wins over every other type where they overlap.
	 */
	public final boolean door;

	private InfernoType(int priority, boolean face, boolean door) {
		this.priority = priority;
		this.face = face;
		this.door = door;
	}
}
