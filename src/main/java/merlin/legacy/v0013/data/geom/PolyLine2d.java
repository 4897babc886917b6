/*
 * An open polyline through 2D points that also provides toPath, the path builder ConvexPoly
 * shares.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * Legacy open polyline through 2D points.
 */
public class PolyLine2d extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Point2d[] d_points;

    @Override
    protected Shape getShape() {
        return toPath(d_points, false);
    }

    /** Returns the path through the points, closed back to the first one if closed is set. */
    static Path2D toPath(Point2d[] points, boolean closed) {
        final Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.length; i++) {
            // The first point starts the path with moveTo and each later point adds a segment:
            // points A, B, C give A–B and B–C, and closing adds C–A.
            if (i == 0) path.moveTo(points[i].x, points[i].y);
            else path.lineTo(points[i].x, points[i].y);
        }
        // An empty array gives an empty path that is left unclosed.
        if (closed && points.length > 0) path.closePath();
        return path;
    }
}
