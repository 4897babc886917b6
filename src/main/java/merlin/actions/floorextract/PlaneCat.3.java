package merlin.actions.floorextract;

/** How the edge of a polygon intersects the plane of a polygon that
 * we're testing for opacity in line of sight. */
enum PlaneCat {
	PLANE_ABOVE,				// edge is entirely above (+n) the plane
	PLANE_BELOW,				// edge is entirely below (-n) the plane
	PLANE_INTERSECTING,			// first point is above, next is below (but not on!) plane
	/**
	 * The categories are exclusive: an edge with any point on the plane is ALIGNED, never
	 * INTERSECTING.
	 */
	PLANE_ALIGNED				// at least one point is on the plane.
}
