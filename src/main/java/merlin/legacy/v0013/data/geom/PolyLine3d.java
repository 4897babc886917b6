/*
 * Hands the stored 3D point array straight to a current PolyLine.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.geometry.objs.PolyLine;

/**
 * Legacy open polyline through 3D points.
 */
public class PolyLine3d extends Geom3D {

    static final long serialVersionUID = 1L;

    @Override
    protected thunderheadeng.geometry.objs.IGeom convertGeom() {
        return new PolyLine(d_points);
    }
}
