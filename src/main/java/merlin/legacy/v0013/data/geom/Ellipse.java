/*
 * Stores a center and two radii and turns them into an Ellipse2D for conversion.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Legacy axis-aligned ellipse, given by its center and its radii along x and y.
 */
public class Ellipse extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Point2d d_center;
    public double d_radiusX;
    public double d_radiusY;

    @Override
    protected Shape getShape() {
        // Center (0,0) with radii 4 and 2 gives a box at x -4, y -2 that is 8 wide and 4 high.
        return new Ellipse2D.Double(d_center.x - d_radiusX, d_center.y - d_radiusY, 2 * d_radiusX, 2 * d_radiusY);
    }
}
