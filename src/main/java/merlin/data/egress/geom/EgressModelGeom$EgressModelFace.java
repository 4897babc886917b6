/*
 * Presents a whole nmt Model as one face, limited by a face predicate and an edge predicate, so
 * that picking, triangulation and point classification treat all accepted faces as a single
 * surface. Picking runs up to three separate passes: faces, edges and vertices. Each pass runs
 * only if the filter accepts that geometry type, so one pick can return hits of all three kinds.
 * Transform and optimize return a new instance over a new model that shares the same predicates
 * and options. The constructor keeps references to the model and the predicates as given.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Ray3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.AFace;
import thunderheadeng.geometry.objs.AdjustIxBoxCollector;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class EgressModelGeom$EgressModelFace extends AFace {
	private static final long serialVersionUID = 1L;

	public final Model model;
	public final Predicate<Face> faceFilter;
	public final Predicate<Edge> edgeFilter;
	/**
	 * Bit set of EgressModelGeom OPT_ flags; only OPT_SNAP_TO_CREASES is read in this class.
	 */
	public final int options;

	public EgressModelGeom$EgressModelFace(final Model model, final Predicate<Face> faceFilter, final Predicate<Edge> edgeFilter,
			final int options) {
		this.model = model;
		this.faceFilter = faceFilter;
		this.edgeFilter = edgeFilter;
		this.options = options;
	}

	@Override
	public Point3d project(final Point3d pt) {
		return null;
	}

	@Override
	public EgressModelGeom$EgressModelFace flipOrient() {
		return this;
	}

	public void getBoundary(final List<ICurve> curves) {
		// The boundary is built from the edges that pass edgeFilter. Linear edges are merged into
		// one line mesh and other edges stay as curves, and all of it is then split into
		// individual ICurves.
		EgressModelGeom.getEdges(model, edgeFilter, curves);
	}

	@Override
	public IFace optimize(final IPointOptimizer optimizer) {
		// The optimized model is a clone, so this face keeps its current model.
		final Model newModel = EgressModelGeom.optimize(optimizer, model);
		return new EgressModelGeom$EgressModelFace(newModel, faceFilter, edgeFilter, options);
	}

	public IDOF getDOF() {
		return IDOF.FREE;
	}

	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}

	@Override
	public IFace transform(final TransformInfo tx, final int flags) {
		if (tx.isIdentity()) {
			return this;
		}
		final Model newModel = GeomUtil.transform(model, tx.xform, tx.getMatrix());
		return new EgressModelGeom$EgressModelFace(newModel, faceFilter, edgeFilter, options);
	}

	@Override
	public AABox getBoundingBox(final AABox box) {
		// The box covers the whole model, including faces that faceFilter rejects.
		box.add(model.getBoundingBox());
		return box;
	}

	protected Collection<Face> getFaces() {
		return theUtil.filter(model.getFaces(), faceFilter);
	}

	protected Collection<Face> findFaces(final ITest<AABox> test) {
		return theUtil.filter(model.findFaces(test), faceFilter);
	}

	protected Collection<Edge> getEdges() {
		return theUtil.filter(model.getEdges(), edgeFilter);
	}

	protected Collection<Edge> findEdges(final ITest<AABox> test) {
		return theUtil.filter(model.findEdge(test), edgeFilter);
	}

	@Override
	public Pair<Mesh, Boolean> triangulate(final double epsilon, final boolean includeBoundaries) {
		// LinkedHashMap keeps insertion order, so keySet().toArray lists the points in the order
		// they were added. Point3d equality compares coordinates, so equal points from different
		// faces collapse to one key.
		final Map<Point3d, Integer> vToIndex = new LinkedHashMap<>();
		final ArrayList<Integer> pIndices = new ArrayList<>();
		for (final Face f : getFaces()) {
			// Every accepted face adds its triangles to the same shared vertex map and index list.
			f.triangulate(Face.NO_REFINEMENT, vToIndex, pIndices);
		}
		return new Pair<>(new Mesh(vToIndex.keySet().toArray(new Point3d[vToIndex.size()]), theUtil.toIntArray(pIndices), (byte) 2), true);
	}

	@Override
	public void pickBox(final Object geomObj, final IElemSource<Boolean> prims, final IIsectFilter filter, final ConvexHull volume,
			final IBoxCollector addTo) throws CancelObjectPicking {
		if (filter.acceptGeomType(geomObj, GeomType.FACE)) {
			// Faces are first narrowed by the box test and faceFilter. Each remaining face is then
			// converted to a geometric face, which does the exact test against the volume.
			for (final Face f : findFaces((ITest<AABox>) volume)) {
				f.toGeomFace().pickBox(geomObj, prims, filter, volume, addTo);
			}
		}
		if (filter.acceptGeomType(geomObj, GeomType.FACE_EDGE)) {
			// Every element index reported by the segment pick is mapped to -1, so edge hits carry
			// no primitive index, just like the vertex hits below.
			final IBoxCollector collector = new AdjustIxBoxCollector(addTo, i -> -1);
			// This uses model.findEdge rather than findEdges, because an edge rejected by
			// edgeFilter can still be picked when crease snapping is on.
			for (final Edge e : model.findEdge((ITest) volume)) {
				// && binds tighter than ||, so an edge qualifies if it passes edgeFilter, or if
				// crease snapping is set and the edge is a crease.
				if (edgeFilter.test(e) || EgressModelGeom.test(options, EgressModelGeom.OPT_SNAP_TO_CREASES) && isCrease(e)) {
					new LineSeg(e.v1.loc, e.v2.loc).pickBox(geomObj, prims, filter, volume, collector);
				}
			}
		}
		if (filter.acceptGeomType(geomObj, GeomType.FACE_VERTEX)) {
			for (final Vertex v : model.findVerts((ITest) volume)) {
				for (final Edge e : v.edges) {
					// findVerts only tests boxes, so volume.contains makes the exact check on the
					// vertex point.
					if (edgeFilter.test(e) && volume.contains(v.loc)) {
						addTo.addNonFace(geomObj, -1, NO_ELEMENTS);
					}
				}
			}
		}
	}

	@Override
	public void pickPoints(final IIsectCollector addTo, final IIsectFilter filter, final Object geomObj, final IElemSource<Boolean> prims,
			final Point3d rO, final Vector3d rV, final double length, final ITest<AABox> range) {
		if (filter.acceptGeomType(geomObj, GeomType.FACE)) {
			final Ray3d r = new Ray3d(rO, rV, length);

			// closest holds the nearest hit parameter so far. planes collects the plane of every
			// face whose nearest hit ties with it, so faces that coincide at the hit point each
			// report their own normal.
			double closest = Double.MAX_VALUE;
			List<Plane3d> planes = new ArrayList<>();
			for (final Face f : findFaces(range)) {
				// results[0].v1 is used as the ray parameter, which is later passed to r.get to
				// produce the hit point.
				final Pair<Double, Double>[] results = model.isect(r, f, NmtUtil.acceptPointsOnFace(), 1e-6);
				if (results.length == 0) {
					continue;
				}
				// c is negative for a nearer hit and zero for a tie within 1e-9. For example, with
				// closest at 2.0, a hit at 1.5 resets the list to that face, while a hit at 2.0
				// appends its plane.
				final int c = theUtil.compare(results[0].v1, closest, 1e-9);
				if (c < 0) {
					closest = results[0].v1;
					planes.clear();
					planes.add(f.plane);
				} else if (c == 0) {
					planes.add(f.plane);
				}
			}
			// When no face is hit, planes is empty and no face hit is added.
			for (final Plane3d p : planes) {
				final Vector3d n = p.getNormal();
				// Every face hit uses index 0 and supplies this whole-model face rather than the
				// individual Face. Each hit still gets the normal of its own plane.
				final int faceIdx = 0;
				addTo.addFace(geomObj, r.get(closest), faceIdx, () -> {
					return this;
				}, () -> {
					return n;
				}, NO_ELEMENTS);
			}
		}
		if (filter.acceptGeomType(geomObj, GeomType.FACE_EDGE)) {
			for (final Edge e : model.findEdge(range)) {
				if (edgeFilter.test(e) || EgressModelGeom.test(options, EgressModelGeom.OPT_SNAP_TO_CREASES) && isCrease(e)) {
					// out[1] is the parameter along the segment; null means the ray runs parallel
					// to it. The picker keeps the point only within its pick radius.
					final double[] out = Inter3D.rayLineSegProximityT(rO, rV, length, e.v1.loc, e.v2.loc, 1e-6);
					if (out != null) {
						// out[1] places the reported point on the edge segment itself.
						final Point3d isect = Util3D.linesegPoint(e.v1.loc, e.v2.loc, out[1]);
						addTo.addNonFace(geomObj, isect, GeomType.FACE_EDGE, -1, NO_ELEMENTS);
					}
				}
			}
		}
		if (filter.acceptGeomType(geomObj, GeomType.FACE_VERTEX)) {
			for (final Vertex v : model.findVerts(range)) {
				// A vertex is reported once, and only if at least one of its edges passes
				// edgeFilter. The break stops any repeat for its other edges. Vertices whose edges
				// are only creases are not reported.
				for (final Edge e : v.edges) {
					if (edgeFilter.test(e)) {
						addTo.addNonFace(geomObj, v.loc, GeomType.FACE_VERTEX, -1, NO_ELEMENTS);
						break;
					}
				}
			}
		}
	}

	/**
	 * An edge is a crease when some attached face has a plane that differs, within 1e-6, from both
	 * the first face's plane and its negation. Coplanar faces, facing either way, count as flat.
	 * An edge with no faces or with one face is never a crease.
	 */
	private static boolean isCrease(final Edge e) {
		if (e.faces.size() == 0) {
			return false;
		}
		final Plane3d p0 = e.faces.get(0).plane;
		for (int i = 1; i < e.faces.size(); ++i) {
			final Plane3d p1 = e.faces.get(i).plane;
			if (!p0.epsilonEquals(p1, 1e-6) && !p0.epsilonEquals(p1.negate(), 1e-6)) {
				return true;
			}
		}
		return false;
	}

	public IFace.PointClassify classify(final Point3d pt, final double epsilon) {
		// Only a face that passes faceFilter counts. A point lying on a rejected face is classed
		// OUTSIDE. ON_EDGE maps to ON_BOUNDARY, and any other face class maps to OUTSIDE.
		final Pair<Face, Model.FaceClassify> f = model.findFace(pt, NmtUtil.acceptPointsOnFace());
		if (f != null && faceFilter.test(f.v1)) {
			switch (f.v2) {
			case INSIDE:
				return IFace.PointClassify.INSIDE;
			case ON_EDGE:
				return IFace.PointClassify.ON_BOUNDARY;
			default:
				return IFace.PointClassify.OUTSIDE;
			}
		}
		return IFace.PointClassify.OUTSIDE;
	}
}
