/*
 * An Ellipse with a start angle and an extent, drawn as an open Arc2D over the ellipse's bounding
 * box.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Arc2D;

/**
 * Legacy arc of an ellipse: start angle and angular extent in degrees, counter-clockwise from the
 * positive x axis.
 */
public class EllipticalArc extends Ellipse {

    static final long serialVersionUID = 1L;

    public double d_start;
    public double d_extent;

    /**
     * Arc2D measures angles as if the box were a square stretched to its size, so with unequal
     * radii an angle is not the true angle to the point on the ellipse.
     */
    @Override
    protected Shape getShape() {
        // Arc2D angles are negated as in CircularArc.
        return new Arc2D.Double(d_center.x - d_radiusX, d_center.y - d_radiusY, 2 * d_radiusX, 2 * d_radiusY,
                -d_start, -d_extent, Arc2D.OPEN);
    }
}
