/*
 * Wraps an nmt Model as an IGeom, using a face predicate, an edge predicate, an in-use edge
 * predicate and option bits. With OPT_OPTIMIZE_FOR_DISPLAY, faces are exposed as one
 * EgressModelFace over the whole model; otherwise each accepted face is converted on its own.
 * Picking always goes through that single face. Edges that pass edgeFilter are gathered into one
 * line mesh, plus one separate curve for each non-linear edge use. The edge count is taken once in
 * the constructor and reused by getNumPrims. Transform and optimize return new instances with the
 * same predicates and options. With OPT_MANIP, each vertex gets a drag handle.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.FlattenIterator;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class EgressModelGeom implements IManipulatable, IGeom {
	private static final long serialVersionUID = 1L;

	static final Logger LOGGER = Logger.getLogger(EgressModelGeom.class.getName());

	/**
	 * Bit flags that can be combined with |; test requires every bit of the option to be set.
	 */
	public static final int OPT_SNAP_TO_CREASES = 1;
	public static final int OPT_MANIP = 2;
	public static final int OPT_OPTIMIZE_FOR_DISPLAY = 4;

	public final Model model;
	/**
	 * Only passed on to new instances and used by the vertex handles' cleanup. The one-argument
	 * constructor sets it to reject every edge.
	 */
	public final Predicate<Edge> inUseEdgeFilter;
	public final Predicate<Edge> edgeFilter;
	public final Predicate<Face> faceFilter;
	public final int options;
	/**
	 * Counts edge uses, not distinct edges. An edge used by the loops of two faces counts twice,
	 * which matches the number of segments getEdgeGeom emits.
	 */
	private final int d_numEdges;

	public EgressModelGeom(Model model) {
		// Defaults: no in-use edges, every face, every edge and no options.
		this(model, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), Filters.acceptAll(Edge.class), 0);
	}

	public EgressModelGeom(Model model, Predicate<Edge> inUseEdgeFilter, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options) {
		this.model = model;
		this.inUseEdgeFilter = inUseEdgeFilter;
		this.faceFilter = faceFilter;
		this.edgeFilter = edgeFilter;
		this.options = options;
		d_numEdges = countEdges(model, edgeFilter);
	}

	protected boolean opt(final int option) {
		return test(options, option);
	}

	protected static boolean test(final int options, final int option) {
		// With options 5 (1|4): test(5,4) is true, test(5,2) is false, and test(5,6) is false
		// because 5&6 is 4, not 6.
		return (options & option) == option;
	}

	private static int countEdges(final Model model, final Predicate<Edge> edgeFilter) {
		int count = 0;
		for (final Face f : model.getFaces()) {
			for (final FaceLoop l : f.edgeLoops) {
				for (final EdgeUse u : l.edges) {
					if (edgeFilter.test(u.edge)) {
						++count;
					}
				}
			}
		}
		return count;
	}

	public boolean isAxisAlignedBlock(final TransformInfo tx) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public IGeom optimize(final IPointOptimizer optimizer) {
		final Model newModel = optimize(optimizer, model);
		return new EgressModelGeom(newModel, inUseEdgeFilter, faceFilter, edgeFilter, options);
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
	public AABox getBoundingBox(final AABox box) {
		box.add(model.getBoundingBox());
		return box;
	}

	@Override
	public int getNumPrims(final int types) {
		// bit 1 selects faces, bit 2 selects edges
		int n = 0;
		if ((types & 1) != 0) {
			// In display mode, all faces count as one primitive, which is the single whole-model
			// face.
			n += opt(OPT_OPTIMIZE_FOR_DISPLAY) ? 1 : getFaces().size();
		}
		if ((types & 2) != 0) {
			n += d_numEdges;
		}
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(final int offset) {
		// Faces come before edges in primitive numbering. With 3 faces and 10 edges, offset 5 falls
		// in the edge range and the last 8 edges are left.
		final int faceCnt = getNumPrims(1);

		// When the offset is inside the face range, the remaining faceCnt - offset face types come
		// first, followed by every edge type. For example, 3 faces, 10 edges and offset 1 gives 2
		// face types and then 10 edge types.
		if (offset < faceCnt) {
			final int edgeCnt = getNumPrims(2);
			return new FlattenIterator<>(Collections.<Iterator<Byte>> singleton(theUtil.iterate((byte) 2, edgeCnt)).iterator(),
					theUtil.iterate((byte) 1, faceCnt - offset));
		} else {
			return theUtil.iterate((byte) 2, faceCnt + getNumPrims(2) - offset);
		}
	}

	public boolean canExplode() {
		return true;
	}

	public void getFaceGeom(final Consumer<IGeom> addTo) {
		if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
			// In display mode there is one whole-model face. Otherwise each accepted face is
			// converted, and faces whose conversion returns null are dropped.
			addTo.accept(getSingleFace());
		} else {
			for (final Face f : getFaces()) {
				final IFace face = GeomUtil.toGeomFace(f);
				if (face != null) {
					addTo.accept(face);
				}
			}
		}
	}

	public void getEdgeGeom(final Consumer<IGeom> addTo) {
		getEdgeGeom(model, edgeFilter, addTo);
	}

	public Collection<IGeom> explode(final Collection<IGeom> addTo) {
		// Faces are added before edges, matching the primitive order used by iteratePrimTypes.
		getFaceGeom(addTo::add);
		getEdgeGeom(addTo::add);
		return addTo;
	}

	private static Collection<IGeom> getEdgeGeom(final Model model, final Predicate<Edge> filter, final Collection<IGeom> addTo) {
		getEdgeGeom(model, filter, addTo::add);
		return addTo;
	}

	private static void getEdgeGeom(final Model model, final Predicate<Edge> filter, final Consumer<IGeom> addTo) {
		// Keys are compared by object identity, so points merge only when c.get returns the same
		// Point3d instance. Equal coordinates in separate objects get separate indices.
		final Map<Point3d, Integer> vToIndex = new LinkedIdentityHashMap<>();
		final List<Integer> pIndices = new ArrayList<>();
		for (final Face f : model.getFaces()) {
			for (final FaceLoop l : f.edgeLoops) {
				for (final EdgeUse u : l.edges) {
					if (filter.test(u.edge)) {
						final IParametric3D c = u.curve();

						// Linear edge uses become index pairs in one shared line mesh, while each
						// non-linear edge use becomes its own curve.
						if (c.isLinear()) {
							final Point3d v1 = c.get(0);
							final Point3d v2 = c.get(1);

							final int index1 = indexOf(v1, vToIndex);
							final int index2 = indexOf(v2, vToIndex);

							pIndices.add(index1);
							pIndices.add(index2);
						} else {
							addTo.accept(GeomUtil.toGeomCurve(c));
						}
					}
				}
			}
		}
		// No mesh is added when no linear edge passes the filter.
		if (!pIndices.isEmpty()) {
			addTo.accept(new Mesh(vToIndex.keySet().toArray(new Point3d[vToIndex.size()]), theUtil.toIntArray(pIndices), (byte) 1));
		}
	}

	static void getEdges(final Model model, final Predicate<Edge> edgeFilter, final Collection<? super ICurve> addTo) {
		final Collection<IGeom> geom = getEdgeGeom(model, edgeFilter, new ArrayList<>());
		for (final IGeom g : geom) {
			// Each collected geometry, including the line mesh, is broken into its ICurve parts.
			addTo.addAll(thunderheadeng.geometry.objs.GeomUtil.explode(g, ICurve.class));
		}
	}

	private static int indexOf(final Point3d v, final Map<Point3d, Integer> vToIndex) {
		// A new point gets the current map size as its index, giving 0, 1, 2 in first-seen order,
		// which matches keySet order. For example, P, Q, then P again (the same instance) give 0,
		// 1, 0.
		Integer index = vToIndex.get(v);
		if (index == null) {
			index = vToIndex.size();
			vToIndex.put(v, index);
		}

		return index;
	}

	public IDOF getDOF() {
		return IDOF.INVERTIBLE;
	}

	public IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	@Override
	public IGeom transform(final TransformInfo tx, final int flags) {
		if (tx.isIdentity()) {
			return this;
		}
		final Model newModel = GeomUtil.transform(model, tx.xform, tx.getMatrix());
		return new EgressModelGeom(newModel, inUseEdgeFilter, faceFilter, edgeFilter, options);
	}

	@Override
	public void pickBox(final Object geomObj, final IElemSource<Boolean> prims, final IIsectFilter filter, final ConvexHull volume,
			final IBoxCollector addTo) throws CancelObjectPicking {
		// Picking ignores OPT_OPTIMIZE_FOR_DISPLAY and always uses the whole-model face.
		getSingleFace().pickBox(geomObj, prims, filter, volume, addTo);
	}

	@Override
	public void pickPoints(final IIsectCollector addTo, final IIsectFilter filter, final Object geomObj, final IElemSource<Boolean> prims,
			final Point3d rO, final Vector3d rV, final double length, final ITest<AABox> range) {
		getSingleFace().pickPoints(addTo, filter, geomObj, prims, rO, rV, length, range);
	}

	@Override
	public void find(final ITest<AABox> test, final IResult<? super IGeom.FoundPrimitive> addTo) {
		if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
			// Index 0 refers to the single display face; faces and edges found one by one carry
			// -1.
			addTo.mark(new IGeom.FoundPrimitive(0, getSingleFace()), Containment.INTERSECTS);
		} else {
			for (final Face f : theUtil.filter(model.findFaces(test), faceFilter)) {
				final IFace face = GeomUtil.toGeomFace(f);
				if (face != null) {
					addTo.mark(new IGeom.FoundPrimitive(-1, face), Containment.INTERSECTS);
				}
			}
		}
		// Edges are found the same way in both modes.
		for (final Edge e : theUtil.filter(model.findEdge(test), edgeFilter)) {
			addTo.mark(new IGeom.FoundPrimitive(-1, GeomUtil.toGeomCurve(e.curve)), Containment.INTERSECTS);
		}
	}

	@Override
	public void getAll(final IResult<? super IPrimitive> addTo) {
		// Uses explode, so getAll yields the same faces and edges as getFaceGeom and getEdgeGeom.
		for (final IGeom g : explode(new ArrayList<>())) {
			g.getAll(addTo);
		}
	}

	private EgressModelGeom$EgressModelFace getSingleFace() {
		return new EgressModelGeom$EgressModelFace(model, faceFilter, edgeFilter, options);
	}

	static Model optimize(final IPointOptimizer optimizer, final Model model) {
		// Works on a clone. After the model optimizes itself, each vertex is replaced by the
		// optimizer's existing point for that location.
		final Model newModel = model.clone();
		newModel.optimize();
		for (final Vertex v : newModel.getVerts()) {
			v.loc = optimizer.getExisting(v.loc);
		}
		return newModel;
	}

	public void generateManipHandles(final Consumer<? super IHandle> handles) {
		// No handles are made unless OPT_MANIP is set. Otherwise every vertex of the model gets
		// one, with no filter applied.
		if (!opt(OPT_MANIP)) {
			return;
		}
		for (final Vertex v : model.getVerts()) {
			handles.accept(new EgressModelGeom$VertHandle(this, v));
		}
	}
}
