/*
 * Stores a center and a radius and turns them into an Ellipse2D for conversion.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Legacy circle, given by its center and radius.
 */
public class Circle extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Point2d d_center;
    public double d_radius;

    @Override
    protected Shape getShape() {
        // The bounding box starts at the center minus the radius and is 2r wide: center (1,2) with
        // radius 3 gives x -2, y -1, size 6.
        return new Ellipse2D.Double(d_center.x - d_radius, d_center.y - d_radius, 2 * d_radius, 2 * d_radius);
    }
}
