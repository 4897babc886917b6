/*
 * A Circle with a start angle and an extent, drawn as an open Arc2D over the same bounding box as
 * the circle.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Arc2D;

/**
 * Legacy arc of a circle: start angle and angular extent in degrees, counter-clockwise from the
 * positive x axis.
 */
public class CircularArc extends Circle {

    static final long serialVersionUID = 1L;

    public double d_start;
    public double d_extent;

    /**
     * A start of 90 and an extent of 45 are passed as -90 and -45; Arc2D.OPEN leaves the arc's
     * ends unjoined.
     */
    @Override
    protected Shape getShape() {
        // Arc2D measures angles clockwise in y-down screen space; the model's y axis points up,
        // so the angles are negated.
        return new Arc2D.Double(d_center.x - d_radius, d_center.y - d_radius, 2 * d_radius, 2 * d_radius,
                -d_start, -d_extent, Arc2D.OPEN);
    }
}
