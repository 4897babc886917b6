/*
 * Builds the starting model for floor extraction: one rectangle at the given elevation that
 * encloses the scene bounds with a margin, with its edges placed in edgeGroup.
 */
package merlin.actions.floorextract;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Quad;

public class ExtractFloor2DSel {
    public static Model getStartModel(AABox sceneBounds, double elevation, int edgeGroup) {
        if (!sceneBounds.isValid()) return null;
        Model m = null;
        
        Point3d min = sceneBounds.getMin();
        Point3d max = sceneBounds.getMax();
        double minXY = new Point2d(min.x, min.y).distance(new Point2d(max.x, max.y));
        if (minXY == 0) {
            return null;
        }

        // The margin is 5% of the XY diagonal on every side; for example, bounds of 0..30 by 0..40
        // give a diagonal of 50 and a margin of 2.5.
        double ext = 0.05 * minXY;  //5% bigger search.
        Quad q = new Quad(new Point3d(min.x - ext, min.y - ext, elevation), //
                new Point3d(max.x + ext, min.y - ext, elevation), //
                new Point3d(max.x + ext, max.y + ext, elevation), //
                new Point3d(min.x - ext, max.y + ext, elevation));

        m = new Model();
        GeomUtil.addFaceToModel(q, m, edgeGroup, 0.0, 0.0);

        return m;
    }
}
