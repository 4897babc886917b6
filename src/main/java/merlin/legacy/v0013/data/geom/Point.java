/*
 * Turns the stored 3D points into current Point geometry, either a single point or a group of
 * points.
 */
package merlin.legacy.v0013.data.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;

/**
 * Legacy point geometry; one point, or several when more are stored.
 */
public class Point extends Geom3D {

    static final long serialVersionUID = 1L;

    @Override
    protected thunderheadeng.geometry.objs.IGeom convertGeom() {
        // One point returns a bare Point. Otherwise each point becomes its own Point and
        // GeomUtil.group combines them: three points give a group of three, and an empty array
        // also takes the group path.
        if (d_points.length == 1) {
            return new thunderheadeng.geometry.objs.Point(d_points[0]);
        }
        final List<thunderheadeng.geometry.objs.IGeom> points = new ArrayList<>(d_points.length);
        for (Point3d p : d_points) {
            points.add(new thunderheadeng.geometry.objs.Point(p));
        }
        return GeomUtil.group(points);
    }
}
