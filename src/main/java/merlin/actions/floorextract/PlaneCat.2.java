package merlin.actions.floorextract;

/**
 * ALIGNED means every point lies within 1e-6 of the plane.
 */
enum PlaneCat
{
	PLANE_ABOVE,
	PLANE_BELOW,
	PLANE_INTERSECTING,
	PLANE_ALIGNED;
}
