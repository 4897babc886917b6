/*
 * Identifies one polygon of a source geometry by the geometry instance and the polygon's index in
 * getFaces order. Equality and hashing use only geometry identity and that index, so the stored
 * polygon and orientation do not affect them. The three-argument constructor leaves the
 * orientation null.
 */
package merlin.actions.floorextract;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.Elements.Orient;

class GeomFace {
    public final ImportedGeom geom;
    public final Orient orient;
    public final IPolygon face;
    public final int faceix;

    public GeomFace(ImportedGeom geom, IPolygon face, int faceix) {
        this(geom, face, null, faceix);
    }

    public GeomFace(ImportedGeom geom, IPolygon face, Orient orient, int faceix) {
        super();
        this.geom = geom;
        this.face = face;
        this.orient = orient;
        this.faceix = faceix;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(geom) + faceix;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeomFace)) {
            return false;
        }

        GeomFace other = (GeomFace) obj;
        return this.geom == other.geom && this.faceix == other.faceix;
    }
}
