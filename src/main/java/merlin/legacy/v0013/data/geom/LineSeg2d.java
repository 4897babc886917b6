/*
 * A two-point segment converted into a Line2D.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.vecmath.Point2d;

/**
 * Legacy 2D line segment.
 */
public class LineSeg2d extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Point2d d_p1;
    public Point2d d_p2;

    @Override
    protected Shape getShape() {
        // Line2D.Double stores the coordinates as numbers, so later changes to d_p1 or d_p2 do not
        // move the segment.
        return new Line2D.Double(d_p1.x, d_p1.y, d_p2.x, d_p2.y);
    }
}
