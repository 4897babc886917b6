/*
 * Where a set of points lies relative to a plane.
 */
package merlin.actions.floorextract;

enum PlaneCat {
    PLANE_ABOVE,

    PLANE_BELOW,

    PLANE_INTERSECTING,

    PLANE_ALIGNED
}
