package merlin.actions.floorextract;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IPolygon;

class GeomFace {

	public final ImportedGeom geom;
	public final IPolygon face;
	public final int faceix;

	public GeomFace( final ImportedGeom geom, final IPolygon face, final int faceIdx ) {
		this.geom = geom;
		this.face = face;
		this.faceix = faceIdx;
	}

	/**
	 * Equality is by geometry identity and face index, not by face content; the hash follows the
	 * same rule.
	 */
	@Override
	public int hashCode() {
		return System.identityHashCode( geom ) + faceix;
	}

	@Override
	public boolean equals( final Object o ) {
		if( !(o instanceof GeomFace) ) {
			return false;
		}
		final GeomFace gf = (GeomFace)o;
		return this.geom == gf.geom && this.faceix == gf.faceix;
	}
}
