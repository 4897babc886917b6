/*
 * Abstract base whose subclasses turn the shared 3D point array into current geometry.
 */
package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point3d;

/**
 * Legacy geometry made of 3D points.
 */
public abstract class Geom3D extends AGeom {

    static final long serialVersionUID = 1L;

    public Point3d[] d_points;
}
