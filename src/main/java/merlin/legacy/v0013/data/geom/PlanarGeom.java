/*
 * Connects the 2D shapes to current geometry. Each subclass supplies a java.awt.Shape, and
 * convertGeom places it on the local z = 0 plane as a ShapeGeom.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.ShapeGeom;

/**
 * Legacy 2D geometry, drawn in the local XY plane (placed in the model by the transform of
 * {@link AGeom}).
 */
public abstract class PlanarGeom extends AGeom {

    static final long serialVersionUID = 1L;

    /** The local plane of 2D geometry: z = 0. */
    private static final Plane3d XY_PLANE = new Plane3d(0, 0, 1, 0);

    /** Returns the 2D shape of this geometry. */
    protected abstract Shape getShape();

    @Override
    protected thunderheadeng.geometry.objs.IGeom convertGeom() {
        // Every shape uses the same shared plane; placing the shape in the model is left to
        // AGeom's transform.
        return new ShapeGeom(getShape(), XY_PLANE);
    }
}
