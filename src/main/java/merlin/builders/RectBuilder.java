/*
 * Builds an axis-aligned rectangle from the two points the base two-point builder collects,
 * whichever corners they are.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

public class RectBuilder extends ATwoPointBuilder {

    public RectBuilder(MerlinData data, WorkingPlane wp, PlanarGeomBuilder.IGeomBuilder builder) {
        super(data, wp, builder);
    }

    @Override
    public Shape getShape() {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        // Normalizes the two points into a corner and a size; for example, p1=(3,1) and p2=(1,4)
        // give x=1, y=1, width 2, height 3.
        if (p1 != null && p2 != null) {
            double dx = Math.abs(p2.x - p1.x);
            double dy = Math.abs(p2.y - p1.y);
            double y = Math.min(p1.y, p2.y);
            double x = Math.min(p1.x, p2.x);
            return new Rectangle2D.Double(x, y, dx, dy);
        } else {
            // An empty rectangle stands in for the shape while either point is still unset.
            return new Rectangle2D.Double();
        }
    }
}
