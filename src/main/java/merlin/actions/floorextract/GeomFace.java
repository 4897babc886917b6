package merlin.actions.floorextract;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IPolygon;

/**
 * Identifies a polygon by geometry and its index in getFaces order. Equality ignores the polygon
 * object and compares geometry by identity.
 */
class GeomFace {
    public final ImportedGeom geom;
    public final IPolygon face;
    public final int faceix;

    public GeomFace(ImportedGeom geom, IPolygon face, int faceix) {
        super();
        this.geom = geom;
        this.face = face;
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
