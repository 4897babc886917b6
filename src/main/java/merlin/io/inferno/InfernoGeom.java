/*
 * Carries one piece of geometry to the simulator's mesh as an immutable record: the source object,
 * its InfernoType, the shape and its display properties, all set once in the constructor.
 */
package merlin.io.inferno;

import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A piece of geometry that a model object hands to the simulator's mesh, with what it stands for
 * and how it is shown.
 */
public class InfernoGeom {
	/** The object it comes from; null for geometry the mesh builder makes itself. */
	public final IEgressObj source;
	/**
	 * Decides whether the geometry enters the mesh as a face or an edge, and which type wins where
	 * pieces overlap.
	 */
	public final InfernoType type;
	public final IGeom geom;
	public final IPrimProps displayProps;

	public InfernoGeom(IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps) {
		this.source = source;
		this.type = type;
		this.geom = geom;
		this.displayProps = displayProps;
	}
}
