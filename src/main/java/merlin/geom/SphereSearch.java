/*
 * Carries a search sphere whose center is copied on construction, so later changes to the caller's
 * point don't move it; getBounds builds a new box on each call.
 */
package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * A search around a sphere: a center and a radius. Its bounds serve as the broad phase of a
 * spatial search; the exact distance test is left to the caller.
 */
public class SphereSearch
{
	public final Point3d center;
	public final double radius;

	public SphereSearch(Point3d center, double radius)
	{
		this.center = new Point3d(center);
		this.radius = radius;
	}

	/** The box around the sphere. */
	public AABox getBounds()
	{
		return new AABox(center).expand(radius);
	}
}
