package merlin.actions.floorextract;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.Elements.Orient;

/** Keeps track of the imported source face for a tri (so stairs get created for triangles
 * that we think are really stairs, etc.) */
class GeomFace {
	public final ImportedGeom geom;
	public final Orient orient;
	public final IPolygon face;
	public final int faceix;
	
	public GeomFace(ImportedGeom geom, IPolygon face, Orient orient, final int faceix) {
		this.geom = geom;
		this.face = face;
		this.orient = orient;
		this.faceix = faceix;
	}
	
	/**
	 * Built only from the identity of the source geometry and the face index, matching equals. The
	 * face and orient fields are ignored.
	 */
	@Override public int hashCode() {
		return System.identityHashCode(geom) + faceix;
	}

	/**
	 * Two GeomFaces are equal when they refer to the same geometry object and the same face index.
	 */
	@Override public boolean equals(Object arg0) {
		if (!(arg0 instanceof GeomFace)) {
			return false;
		}
		final GeomFace other = (GeomFace) arg0;
		return geom == other.geom && faceix == other.faceix;
	}
}
