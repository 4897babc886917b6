/*
 * A closed polygon through its points; the path comes from PolyLine2d.toPath with closing switched
 * on.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import javax.vecmath.Point2d;

/**
 * Legacy closed convex polygon.
 */
public class ConvexPoly extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Point2d[] d_points;

    @Override
    protected Shape getShape() {
        // Closing adds the edge from the last point back to the first.
        return PolyLine2d.toPath(d_points, true);
    }
}
