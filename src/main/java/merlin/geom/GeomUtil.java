package merlin.geom;

import common.geom.Trig;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.material.TexMappers;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepCallback.InsertUndoEntry;
import thunderheadeng.dependencies.DepCallback.ReplaceDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.Elements.Orient;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IPickVisitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;
import java.io.Serializable;
import merlin.MerlinApp;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;

/**
 * Geometry helpers for Merlin data and NMT models.
 */
public class GeomUtil {
	/**
	 * These are the props that getCadGeomProp and setCadGeomProp handle.
	 */
	public static final Set<IPropertySet.Prop<?>> CAD_GEOM_PROPS = Sets.fromArrayHS(MerlinData.MATERIAL, MerlinData.COLOR, MerlinData.OPACITY);

	/**
	 * Triple distance
	 */
	public static double dist(Tuple3d a, Tuple3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Triple distance
	 */
	public static double dist(Tuple3f a, Tuple3f b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * returns true if both points are within given tolerance of each other (inclusive)
	 */
	public static boolean samePt(Tuple3d a, Tuple3d b, double tol) {
		return dist(a, b) <= tol;
	}

	/**
	 * returns true if both points are within given tolerance of each other (inclusive)
	 */
	public static boolean samePt(Tuple3f a, Tuple3f b, double tol) {
		return dist(a, b) <= tol;
	}

	/**
	 * Returns a random direction vector
	 */
	public static Vector2d randomVec(Random r) {
		double x = 0, y = 0;
		// The zero vector is rejected so the result always has a direction. Components lie in
		// [-0.5, 0.5), so angles are not uniformly distributed.
		while (x == 0 && y == 0) {
			x = r.nextDouble() - 0.5;
			y = r.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}

	/**
	 * For a given polygon, find a point that's inside the polygon. If all attempts (shoot random ray against polygon boundary, and use middle point in polygon between first and second
	 * hit) failed to find a point inside the polygon, use a point on poly line.
	 */
	public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
		// An empty polygon gives null rather than a point.
		if (poly.isEmpty()) return null;
		// The midpoint of the first curve lies on the boundary. It serves both as the origin of
		// every ray and as the fallback result.
		Point2d backup = poly.get(0).get(0.5);
		// The fixed seed makes the result repeatable for the same polygon.
		Random r = new Random(0l);
		for (int i = 0; i < 10; i++) {
			Vector2d dir = randomVec(r);
			Iterator<double[]> it = Inter2D.trimLineToPoly(poly, backup, dir, tol).iterator();
			while (it.hasNext()) {
				double[] t = it.next();
				// Near-zero intervals are skipped. The midpoint of the first real interval is
				// returned, and up to ten ray directions are tried.
				if (theUtil.eq(t[0], t[1], tol)) continue;
				return Util2D.linePoint(backup, dir, (t[0] + t[1]) * 0.5);
			}
		}
		return backup;
	}

	/**
	 * Adds the lines, triangles or quads of a mesh to the model under the given group.
	 */
	public static boolean addToModel(Model m, int group, Mesh mesh) {
		boolean good = true;
		switch (mesh.primtype) {
			case 1: // line segments
				// The index count must be a multiple of 2, 3 or 4 for the primitive type, or the
				// loop reads past the array. Edges never affect the returned flag; only failed
				// faces make it false.
				for (int i = 0; i < mesh.indices.length;) {
					Point3d p0 = mesh.vertices[mesh.indices[i++]];
					Point3d p1 = mesh.vertices[mesh.indices[i++]];
					m.addEdge(group, new LineSeg3D(p0, p1));
				}
				break;

			case 2: { // triangles
				for (int i = 0; i < mesh.indices.length;) {
					Point3d p0 = mesh.vertices[mesh.indices[i++]];
					Point3d p1 = mesh.vertices[mesh.indices[i++]];
					Point3d p2 = mesh.vertices[mesh.indices[i++]];
					good &= m.addPolygonFace(group, new Plane3d(true, p0, p1, p2), p0, p1, p2);
				}
				break;
			}

			case 3: { // quads
				for (int i = 0; i < mesh.indices.length;) {
					Point3d p0 = mesh.vertices[mesh.indices[i++]];
					Point3d p1 = mesh.vertices[mesh.indices[i++]];
					Point3d p2 = mesh.vertices[mesh.indices[i++]];
					Point3d p3 = mesh.vertices[mesh.indices[i++]];
					good &= m.addPolygonFace(group, new Plane3d(true, p0, p1, p2, p3), p0, p1, p2, p3);
				}
				break;
			}

			default:
				// An unknown primtype adds nothing and reports failure.
				return false;
		}

		return good;
	}

	/**
	 * Add additional connectivity information to given face based on geometric information. Returns true if all faces added successfully.
	 * <p>
	 * Should contain only connected edge loops 
	 */
	public static boolean addFaceToModel(Model m, int group, Plane3d plane, Collection<? extends IParametric3D> edges) {
		return m.addFace(group, plane, edges);
	}

	/**
	 * Add additional connectivity information to given face based on geometric information. Returns true if all faces added successfully.
	 * <p>
	 * Should contain only connected edge loops 
	 */
	public static boolean addFaceToModel(IFace face, Model m, int group, double edgeErr, double facetErr) {
		return addFaceToModel(face, true, m, group, edgeErr, facetErr);
	}

	/**
	 * Add additional connectivity information to given face based on geometric information. Returns true if all faces added successfully.
	 * <p>
	 * Should contain only connected edge loops 
	 */
	public static boolean addFaceToModel(IFace face, boolean ccwOrient, Model m, int group, double edgeErr, double facetErr) {
		boolean good = true;

		if (face instanceof Triangle) {
			Triangle poly = (Triangle) face;
			Plane3d plane = new Plane3d(ccwOrient, poly.p1, poly.p2, poly.p3);
			// For clockwise orientation the triangle's vertices are passed in reverse order.
			if (ccwOrient) return m.addPolygonFace(group, plane, poly.p1, poly.p2, poly.p3);
			else return m.addPolygonFace(group, plane, poly.p3, poly.p2, poly.p1);
		} else if (face instanceof IPlanarFace) {
			IPolygon poly = ((IPlanarFace) face).toPoly(edgeErr);
			Plane3d plane = poly.getPlane(ccwOrient);
			Point3d[][] loops = PolyUtil.getLoops(poly, false);

			List<IParametric3D> bdry = new ArrayList<>();
			for (Point3d[] ptarr : loops) {
				if (ptarr.length == 0) continue;

				if (ccwOrient) {
					// plane defined has this loop oriented CCW
					for (int i = 0; i < ptarr.length; i++) {
						// The modulo closes the loop. For [A,B,C] the last edge is C->A.
						Point3d p0 = ptarr[i], p1 = ptarr[(i + 1) % ptarr.length];
						if (!p0.equals(p1)) bdry.add(new LineSeg3D(p0, p1));
					}
				} else {
					// plane defined has this loop oriented CW
					Point3d p0 = ptarr[0];
					// The loop is walked backwards from point 0, including the closing edge. For
					// [A,B,C] this yields A->C, C->B and B->A. Repeated points yield no segment.
					for (int i = ptarr.length - 1; i >= 0; i--) {
						Point3d p1 = ptarr[i];
						if (!p0.equals(p1)) bdry.add(new LineSeg3D(p0, p1));
						p0 = p1;
					}
				}
			}
			return m.addFace(group, plane, bdry);
		}

		Pair<Mesh, Boolean> tri = face.triangulate(facetErr, ccwOrient);

		TriFunction<Point3d, Point3d, Point3d, Boolean> addtri;
		// When v2 is false, every triangle's winding is reversed before it is added.
		if (tri.v2) addtri = (x, y, z) -> m.addPolygonFace(group, new Plane3d(true, x, y, z), x, y, z);
		else addtri = (x, y, z) -> m.addPolygonFace(group, new Plane3d(true, z, y, x), z, y, x);

		Mesh mesh = tri.v1;
		for (int i = 0; i < mesh.indices.length;) {
			Point3d p0 = mesh.vertices[mesh.indices[i++]];
			Point3d p1 = mesh.vertices[mesh.indices[i++]];
			Point3d p2 = mesh.vertices[mesh.indices[i++]];
			good &= addtri.apply(p0, p1, p2);
		}
		return good;
	}

	/**
	 * Add curve to model as edges, discretized with the given edge error. No face connectivity information will be added.
	 */
	public static void addCurveToModel(ICurve curve, Model m, int group, double edgeErr) {
		if (curve instanceof LineSeg) {
			LineSeg p = (LineSeg) curve;
			m.addEdge(group, new LineSeg3D(p.p1, p.p2));
		} else {
			Mesh mesh = curve.getSegments(edgeErr);
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p0 = mesh.vertices[mesh.indices[i++]];
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				m.addEdge(group, new LineSeg3D(p0, p1));
			}
		}
	}

	/**
	 * Collects all faces that match the group and returns as IFace instances.
	 * 
	 * @param group - group the faces must belong to, or null for all faces
	 */
	public static List<IFace> extractFaces(Model m, Integer group) {
		List<IFace> faces = new ArrayList<>();
		for (Face f : m.getFaces()) {
			if (group != null && !f.partOfGroup(group)) continue;

			IFace geomFace = toGeomFace(f);
			if (geomFace != null) faces.add(geomFace);
		}
		return faces;
	}

	/**
	 * Convert the face into an IFace instance (should be either polygon or triangle). The standard way to convert face loops into polygon. Should be used in conjunction with
	 * {@link #addFaceToModel(IFace, boolean, Model, int, double, double)}.
	 * <p>
	 * Can return null if no edge loop could be extracted from faceLoop instances in given face.
	 */
	public static IFace toGeomFace(Face face) {
		List<Point3d[]> edgeloops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			// Loops with fewer than three edges cannot bound an area and are dropped. Each edge
			// contributes its start vertex, so n edges give n points.
			if (loop.edges.size() < 3) continue;
			Point3d[] edgeloop = new Point3d[loop.edges.size()];

			for (int i = 0; i < loop.edges.size(); i++) {
				Vertex startVert = loop.edges.get(i).v1();
				edgeloop[i] = startVert.loc;
			}
			edgeloops.add(edgeloop);
		}
		if (edgeloops.isEmpty()) return null;

		return PolyUtil.newPoly(edgeloops.toArray(new Point3d[edgeloops.size()][]));
	}

	/**
	 * Convert the curve of the given edge use into a geometry curve
	 */
	public static ICurve toGeomCurve(EdgeUse eu) {
		return toGeomCurve(eu.curve());
	}

	/**
	 * Convert the given parametric curve into a geometry curve. Only linear curves are supported.
	 */
	public static ICurve toGeomCurve(IParametric3D curve) {
		if (curve.isLinear()) return new LineSeg(curve.get(0), curve.get(1));

		// Non-linear curves return null; with assertions enabled they fail instead.
		assert false;
		return null;
	}

	/**
	 * Apply ITransform instance with given matrix to a copy of the given model.
	 */
	public static Model transform(Model model, ITransform tform, Matrix4d xform) {
		// The input model is left unchanged, and face orientation is rechecked on the transformed
		// copy.
		Model clone = model.clone();
		clone.transform(tform, xform);
		RoomUtil.ensureProperFaceOrient(clone);
		return clone;
	}

	/**
	 * Returns IPolygon representations of given face
	 */
	public static List<? extends IPolygon> toPolys(IFace face, double facetErr) {
		if (face instanceof IPolygon) return Arrays.asList((IPolygon) face);
		return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(facetErr, face);
	}

	/**
	 * Returns Area object representing given edgeloops of specified face
	 */
	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}

	/**
	 * Returns Area object representing given edgeloops of specified face, along given plane
	 */
	public static Area toArea(Face face, Plane3d plane) {
		Matrix4d proj = Util.getWorldToLocalXform(plane);

		// The even-odd rule makes nested loops become holes.
		Path2D.Double path = new Path2D.Double(PathIterator.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			List seq = new ArrayList<>();
			for (EdgeUse eu : loop.edges) {
				var crv = eu.curve().projectToPlane(plane, proj);
				seq.add(crv);
			}
			ShapeUtil.appendAsSubPath(path, seq);
		}
		return new Area(path);
	}

	public static Vector3d to3d(Vector2d vec, boolean normalize) {
		Vector3d out = new Vector3d(vec.x, vec.y, 0);
		if (normalize) {
			double lensq = out.lengthSquared();
			// A zero vector is returned unnormalized.
			if (lensq > 0) out.scale(1.0 / Math.sqrt(lensq));
		}
		return out;
	}

	public static Vector2d to2d(Vector3d vec, boolean normalize) {
		// Z is dropped before normalizing, so (3,4,5) becomes (0.6,0.8).
		Vector2d out = new Vector2d(vec.x, vec.y);
		if (normalize) {
			double lensq = out.lengthSquared();
			if (lensq > 0) out.scale(1.0 / Math.sqrt(lensq));
		}
		return out;
	}

	/**
	 * For given point and given group, find and return a valid room.
	 * @param pt - point to locate
	 * @param group - group to search in
	 */
	public static FindResult findRoom(MerlinData data, Point3d pt, int group) {
		FindResult best = null;
		double bestDist = Double.MAX_VALUE;

		var pointTest = new PointGeomFinder<IEgressOccupiable>(pt, 1e-6, IEgressOccupiable.class);

		// find all IEgressOccupiable that are likely to contain the point
		data.geomLocation.getLocator().find(pointTest.test, pointTest.result, group);

		for (var entry : pointTest.getResults().entrySet()) {
			Collection<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(entry.getKey().getGeom().flatten().getLocalGeom(), IFace.class);
			for (IFace geom : faces) {
				// A facet error of 0 is passed when curved faces are split into triangles.
				Collection<? extends IPolygon> polys = getPolys(geom, 0);
				for (IPolygon p : polys) {
					Point3d closest = p.project(pt);
					double dist = closest.distanceSquared(pt);
					// Distances are squared on both sides, so the comparison still picks the
					// nearest point. Over all candidate rooms the nearest projected point that
					// classifies positive wins, and the method returns null if none does.
					if (dist >= bestDist) continue;
					if (!p.classify(closest, 1e-6).positive) continue;

					bestDist = dist;
					best = new FindResult(entry.getKey(), p.getNormal(true), closest);
				}
			}
		}
		return best;
	}

	/**
	 * Cast ray from fromPt towards toPt to find room intersection
	 * @param group - group to search in
	 */
	public static FindResult findRoom(MerlinData data, Point3d fromPt, Point3d toPt, int group) {
		return findRoom(data, () -> {}, fromPt, toPt, group);
	}

	public static FindResult findRoom(MerlinData data, Runnable haltCheck, Point3d fromPt, Point3d toPt, int group) {
		Collection<FindResult> results = findRooms(data, haltCheck, fromPt, toPt, group);
		// Returns the first collected result, or null when the ray hits no room.
		return results.isEmpty() ? null : results.iterator().next();
	}

	public static Collection<FindResult> findRooms(MerlinData data, Runnable haltCheck, Point3d origin, Point3d up, int group) {
		// The second point is turned into a vector from origin, and the length factor is 1.
		return findRooms(data, haltCheck, origin, Util3D.vector(origin, up), 1d, group);
	}

	/**
	 * Find rooms that given ray intersects
	 */
	public static Collection<FindResult> findRooms(MerlinData data, Runnable haltCheck, Point3d origin, Vector3d up, double length, int group) {
		final ITest<AABox> test;
		Vector3d dir;
		double len;
		// A zero direction or zero length turns the ray search into a point query. The box test
		// uses the point itself, and the pick ray runs straight down from 1e-6 above the point to
		// 1e-6 below it, a length of 2e-6.
		if (up.lengthSquared() == 0 || length == 0) {
			// check if point intersects with bbox
			test = new AABoxTest(new AABox(origin), 1e-6);
			double z = 1e-6;
			origin = new Point3d(origin);
			origin.z += z;
			dir = GeomConstants.VEC3D_ZNEG;
			len = 2*z;
		} else {
			// check if ray intersects bbox
			test = new RayAABoxTest(origin, up, length, 1e-6);
			dir = new Vector3d(up);
			len = length*Util3D.safeNormalize(dir, 0);
		}

		var koz = data.geomLocation.getLocator().find(test, IEgressOccupiable.class, group);
		if (koz.isEmpty()) return Collections.emptyList();

		final Point3d start = origin;
		List<FindResult> results = new ArrayList<>();
		// A one-element array lets the visitor lambda update the running best distance.
		final double[] bestDist = {Double.MAX_VALUE};
		IPickVisitor<IEgressOccupiable> visitor = (koz2, hit, node, data2, writable) -> {
			// A Runnable returns nothing, so haltCheck can only stop the search by throwing.
			haltCheck.run();
			// compute distance of hit relative to test origin to find the closest room
			double dist = hit.distanceSquared(start);
			// Results are inserted at the front each time a strictly closer hit is seen and are never removed.
			// The list therefore starts with the closest hit.
			if (dist < bestDist[0]) {
				bestDist[0] = dist;
				for (IPolygon poly : getPolys(hit.getFunction(), 1e-6)) {
					if (poly.classify(hit, 1e-6).positive) results.add(0, new FindResult(koz2, poly.getNormal(true), new Point3d(hit)));
				}
			}
		};

		Predicate<IEgressOccupiable> klazz = new DefaultFilter<>(IEgressOccupiable.class, GeomType.FACE);
		for (IEgressOccupiable room : koz) {
			haltCheck.run();
			room.pickPoints(visitor, klazz, origin, dir, len, test);
		}
		return results;
	}

	private static Collection<? extends IPolygon> getPolys(IFace face, double facetError) {
		if (face instanceof IPolygon) return Collections.singleton((IPolygon) face);
		return thunderheadeng.geometry.objs.GeomUtil.getTriangles(facetError, face);
	}

	/**
	 * Get orientation for occupant at pos, given the point pointed at
	 */
	public static UnitDouble getOccOrient(Point3d pos, Point3d facePoint) {
		// Only the horizontal direction counts; heights are ignored.
		Vector3d dir = new Vector3d(facePoint.x - pos.x, facePoint.y - pos.y, 0);
		double ang = Trig.angle(OccProfile.INIT_ORIENT_REF, dir);
		return new UnitDouble(ang, Geometry.ANGLE_UNIT);
	}

	public static IMaterial[] getMaterials(IGeomNode ctx, IPropsSrc props) {
		final int numTris = ctx.getNumPrims(7);

		IMaterial[] out = new IMaterial[numTris];
		// The properties are run-length encoded. getUniformCount gives the length of the run
		// starting at i, capped at the prims left. For example, runs of 4 and 6 fill 10 slots in
		// two steps. A count of 0 would never advance the loop.
		for (int i = 0, rem; i < numTris; i += rem) {
			IMaterial mat = props.get(i).getMaterial();
			rem = props.getUniformCount(i, out.length - i);
			Arrays.fill(out, i, i + rem, mat);
		}
		return out;
	}

	public static <T> Optional<Nullable<T>> getCadGeomProp(IGeomNode ctx, IPropsSrc props, Prop<T> prop) {
		if (prop == MerlinData.MATERIAL) {
			return Optional.of(Nullable.of((T) getMaterials(ctx, props)));
		} else if (prop == MerlinData.COLOR) {
			final int numTris = ctx.getNumPrims(7);
			// With no prims the color reads as white.
			if (numTris == 0) return Optional.of(Nullable.of((T) Color.WHITE));

			Color out = null;
			for (int i = 0; i < numTris;) {
				Color col1 = props.get(i).getColor();
				// remove alpha component
				Color col = new Color(col1.getRed(), col1.getGreen(), col1.getBlue(), 255);

				if (out == null) out = col; // initialize out
				else if (!out.equals(col)) return Optional.of(Nullable.of((T) new NonUniformColor(out, props))); // found differently-colored triangle

				int advance = props.getUniformCount(i, numTris - i);
				i += advance;
			}
			return Optional.of(Nullable.of((T) out));
		} else if (prop == MerlinData.OPACITY) {
			final int numTris = ctx.getNumPrims(7);
			// With no prims the opacity reads as 0.
			if (numTris == 0) return Optional.of(Nullable.of((T) new Opacity(0f)));

			Float out = null;
			for (int i = 0; i < numTris;) {
				Color col = props.get(i).getColor();
				// Alpha 128 gives about 0.502. Values are compared exactly, with tolerance 0.
				float alpha = (float) col.getAlpha() / 255f;
				if (out == null) out = alpha; // initialize out
				else if (!theUtil.eq(out.floatValue(), alpha, 0.0)) return Optional.of(Nullable.of((T) new NonUniformOpacity(props))); // found differently-opaque triangle

				int advance = props.getUniformCount(i, numTris - i);
				i += advance;
			}
			return Optional.of(Nullable.of((T) new Opacity(out)));
		}
		return Optional.empty();
	}

	public static DisplayGeom setCadGeomProp(IGeomNode ctx, IPropsSrc props, Object prop, Object value) {
		if (prop == MerlinData.MATERIAL) {
			IMaterial[] mats = (IMaterial[]) value;

			PropsBuilder builder = new PropsBuilder();
			// A single material is applied to every prim; otherwise the array must hold one entry
			// per prim.
			int target = mats.length != 1 ? mats.length : ctx.getNumPrims(7);
			assert target == ctx.getNumPrims(7);
			for (int i = 0, rem; i < target; i += rem) {
				IPrimProps pp = props.get(i);
				rem = props.getUniformCount(i, target - i);
				if (mats.length == 1) {
					// Props are only replaced when the material actually differs, so unchanged
					// runs keep their existing props.
					if (pp.getMaterial() != mats[0]) pp = pp.setMaterial(mats[0]);
					builder.add(pp, rem);
				} else {
					for (int j = i, end = i + rem; j < end; j++) {
						builder.add(pp.getMaterial() != mats[j] ? pp.setMaterial(mats[j]) : pp);
					}
				}
			}
			assert builder.size() == target;

			return new DisplayGeom(ctx, builder.finalizeProps());
		} else if (prop == MerlinData.COLOR) {
			Color color = (Color) value;
			// A NonUniformColor puts back the props it captured when read.
			if (color instanceof NonUniformColor) return new DisplayGeom(ctx, ((NonUniformColor) color).originalProps);

			PropsBuilder builder = new PropsBuilder();
			final int target = ctx.getNumPrims(7);
			for (int i = 0, rem; i < target; i += rem) {
				IPrimProps pp = props.get(i);
				rem = props.getUniformCount(i, target - i);

				Color col = pp.getColor();
				int alpha = col.getAlpha();

				// A null color sets white, and each prim keeps its own alpha.
				col = color == null ? new Color(0xFF, 0xFF, 0xFF, alpha) : new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
				if (!col.equals(pp.getColor())) pp = pp.setColor(ColorPool.get(col));
				builder.add(pp, rem);
			}
			return new DisplayGeom(ctx, builder.finalizeProps());
		} else if (prop == MerlinData.OPACITY) {
			if (value instanceof NonUniformOpacity) return new DisplayGeom(ctx, ((NonUniformOpacity) value).originalProps);

			IOpacity opacity = (IOpacity) value;
			// The cast truncates, so 0.5 gives 127, which reads back as about 0.498.
			int alpha = (int) (opacity.getValue() * 255);

			PropsBuilder builder = new PropsBuilder();
			final int target = ctx.getNumPrims(7);
			for (int i = 0, rem; i < target; i += rem) {
				IPrimProps pp = props.get(i);
				rem = props.getUniformCount(i, target - i);

				Color col = pp.getColor();
				if (alpha != col.getAlpha()) {
					col = new Color(col.getRed(), col.getGreen(), col.getBlue(), alpha);
					pp = pp.setColor(ColorPool.get(col));
				}
				builder.add(pp, rem);
			}
			return new DisplayGeom(ctx, builder.finalizeProps());
		}
		// Properties other than these three give null.
		return null;
	}

	/**
	 * IMaterial dependency that finds instance of IMaterial in IMaterial[] property
	 */
	public static <SrcT extends ICompElement> DepCallback<MerlinData, SrcT, IMaterial[], IMaterial> newMatDependency() {
		return Dependencies.newDependency(MerlinData.MATERIAL, DLink.WEAK, IMaterial.class, (data, elem, value) -> Stream.of(value), Predicates.alwaysTrue(),
				(data, elem, value, old, new_) -> {
					IMaterial[] arr = value;
					if (arr == null) {
						assert false;
						return null;
					}
					// The material being replaced must be present in the array.
					assert Sets.fromArrayIHS(arr).contains(old);

					return Dependencies.replaceArrayValue(arr, old, new_, true);
				});
	}

	/**
	 * IMaterial that finds instance of IMaterial in DisplayGeom property
	 */
	public static <SrcT extends ICompElement> DepCallback<MerlinData, SrcT, DisplayGeom, IMaterial> newMatDependencyInDisplayGeom(Prop<DisplayGeom> prop) {
		return newMatDependencyInDisplayGeom((data, elem, value) -> {
			// Wrapper props are undone by restoring the whole element, which must implement
			// IRestorable. With assertions disabled, a non-restorable element falls back to
			// restoring just the prop.
			if (elem.isWrapperProp(prop)) {
				if (elem instanceof IRestorable) {
					Undo.insertUndoEntry_restore(data, (IRestorable<MerlinData>) elem);
					return;
				}
				assert false : elem.getClass().getName() + " needs to implement " + IRestorable.class.getSimpleName() + " so " +  MerlinUtil.format(prop) + " can be restored properly.";
			}
			Undo.insertUndoEntry_propRestore(data, elem, prop);
		}, elem -> elem.getSupportedValue(prop), (elem, value) -> elem.setProp(prop, value));
	}

	/**
	 * IMaterial dependency that finds instance of IMaterial in DisplayGeom property
	 */
	public static <SrcT> DepCallback<MerlinData, SrcT, DisplayGeom, IMaterial> newMatDependencyInDisplayGeom(InsertUndoEntry<MerlinData, SrcT, IMaterial> undoEntry, Function<SrcT, DisplayGeom> supplier, BiConsumer<SrcT, DisplayGeom> consumer) {
		return new DepCallback<>(DLink.WEAK, IMaterial.class, (data, elem, value) -> {
			return Stream.of(getMaterials(value.node, value.props));
		}, Predicates.alwaysTrue(), new ReplaceDep<>((data, elem) -> supplier.apply(elem), undoEntry, (data, elem, disp) -> consumer.accept(elem, disp), (data, elem, disp, old, new_) -> {
			// An element with no display geometry has nothing to replace.
			if (disp == null) return null;
			return replaceDependency(data, old, new_, disp.node, disp.props);
		}));
	}

	public static DisplayGeom replaceDependency(MerlinData data, Object old, Object new_, IGeomNode ctx, IPropsSrc props) {
		if (old instanceof IMaterial) {
			// The per-prim material array is read, the old material is swapped for the new one,
			// and the array is written back. A dependency that is not a material gives null.
			IMaterial[] arr = getCadGeomProp(ctx, props, MerlinData.MATERIAL).get().val;
			IMaterial[] out = Dependencies.replaceArrayValue(arr, (IMaterial) old, (IMaterial) new_, true);
			return setCadGeomProp(ctx, props, MerlinData.MATERIAL, out);
		}
		return null;
	}

	/**
	 * If according to given IPropsSrc, there's at least one textured material, then replace placeholder UV elements with DEFUV
	 */
	public static IGeomNode finalizeTexCoords(IGeomNode ctx, IPropsSrc props) {
		// Prims with no material count as untextured. One textured prim is enough to finalize the
		// whole node.
		boolean textured = IntStream.range(0, ctx.getNumPrims(7)).mapToObj(i -> props.get(i).getMaterial()).filter(m -> m != null).anyMatch(m -> m.getAttributes().hasTexture());
		return finalizeTexCoords(ctx, textured);
	}

	/**
	 * If given IMaterial is not null and is textured, then replace placeholder UV elements with DEFUV
	 */
	public static IGeomNode finalizeTexCoords(IGeomNode ctx, IMaterial mat) {
		return finalizeTexCoords(ctx, null != mat && mat.getAttributes().hasTexture());
	}

	/**
	 * If specified value is true, then replace placeholder UV elements with DEFUV
	 */
	public static IGeomNode finalizeTexCoords(IGeomNode ctx, boolean textured) {
		if (!textured) return ctx;

		// Placeholder UVs are matched by identity, and only they are replaced. The default UV
		// source is then set as well.
		ctx = ctx.applyUVElements((i, j, uv) -> uv == Elements.NO_UV ? DEFUV : uv);
		ctx = ctx.applyDefaultUVElements(DEFUV);
		return ctx;
	}

	public static final IElemSource<Point2d> DEFUV = (IElemSource) TexMappers.newPlanarCoordMapper(new Point3d());

	/**
	 * Convenience method. Unpacks simparams then calls {@link #toNmtModel(IGeomNode, int, double, double)}
	 */
	public static Model toNmtModel(MerlinData data, IGeomNode ctx, int group) {
		// Without data, both tolerances default to 1e-6.
		double edgeErr = 1e-6, faceErr = 1e-6;
		if (data != null) {
			edgeErr = data.simParams.get(SimParams.EDGE_ERROR);
			faceErr = data.simParams.get(SimParams.FACE_ERROR);
		}
		return toNmtModel(ctx, group, edgeErr, faceErr);
	}

	/**
	 * Convert given IGeomNode to NMT model.
	 * @param group - group to assign to all model objects
	 * @param edgeErr - edge error
	 * @param facetErr - facet error
	 */
	public static Model toNmtModel(IGeomNode ctx, int group, double edgeErr, double facetErr) {
		Model out = new Model();

		ctx = ctx.flatten();
		// Orientations are read one per prim in the same order as the exploded faces. If there are
		// fewer orientations than faces, next() throws.
		assert ctx.getNumPrims(7) == ctx.getNumPrims(1);
		Iterator<Orient> it = ctx.getElements(Elements.ORIENT).getPerPrimIterator();
		for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(ctx.getLocalGeom(), IFace.class)) {
			Orient oe = it.next();
			addFaceToModel(face, oe.isCCW(), out, group, edgeErr, facetErr);
		}
		return out;
	}

	/**
	 * Walks through given network of faces until edge-face topology forbids it or edge passes test
	 * @param intersectTest - when encountering edge that passes this test, don't explore neighboring faces
	 * @param faceTest - face that passes this test is skipped (and its neighbors aren't explored through it)
	 */
	public static Set<Face> findTouchingFaces(Face face, Predicate<Edge> intersectTest, Predicate<Face> faceTest) {
		Set<Face> touching = new LinkedIdentityHashSet<>();

		Deque<Face> stack = new ArrayDeque<>();
		stack.addLast(face);
		// The start face is always included, even when faceTest would reject it.
		touching.add(face);

		while (!stack.isEmpty()) {
			Face f = stack.pollLast();
			for (FaceLoop loop : f.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (intersectTest.test(eu.edge)) continue; // walk must end at this boundary

					for (Face f1 : eu.edge.faces) {
						if (faceTest.test(f1)) continue;

						// The identity set lets each face enter the stack only once. Faces
						// rejected by faceTest are never added.
						if (touching.add(f1)) stack.addLast(f1);
					}
				}
			}
		}
		return touching;
	}

	/**
	 * Takes extruded room and list of objects that intersects it, then return map of object-group information, as well as the updated room. Faces of the room that lie inside an
	 * object get that object's group.
	 * 
	 * @param <T> - class of objects that have {@linkplain Model} representation
	 * @param room - room
	 * @param objs - objects
	 * @param getLoc - function returning the model of an object
	 */
	public static <T> RoomObjectIsectInfo<T> isectRoomWithObjects(Model room, Collection<? extends T> objs, Function<T, Model> getLoc) {
		if (objs.isEmpty()) return new RoomObjectIsectInfo<>(Collections.emptyMap(), room);

		Map<T, Integer> objGroup = new LinkedIdentityHashMap<>();
		final T[] elems = theUtil.toArray(objs);
		Model[] models = theUtil.toArray(theUtil.map(objs, getLoc));
		// Object models are tagged with two groups: their own, 101 plus their index in objs, and
		// the shared obstacles group 100. For example, the object at index 2 gets {103, 100}. The
		// room is expected to use none of these numbers, or its faces would be taken for object
		// faces.
		final int obstaclesGroup = 100;
		final int objGroupStart = obstaclesGroup + 1;
		final IntPredicate testGroup = group -> group == obstaclesGroup;
		final IntUnaryOperator objIdx = grp -> objGroupStart + grp;
		// This is the inverse of objIdx. Group 103 maps back to elems[2].
		final IntFunction<T> objPart = grp -> elems[grp - objGroupStart];

		// merge object models into room topology
		for (int i = 0; i < elems.length; i++) {
			// The model is cloned so that retagging and merging never touch the caller's model.
			// Every face, edge and vertex of the copy shares the same groups array.
			Model copy = models[i].clone();
			int[] groups = {objIdx.applyAsInt(i), obstaclesGroup};
			for (Face f : copy.getFaces()) {
				f.groups = groups;
			}
			for (Edge e : copy.getEdges()) {
				e.groups = groups;
			}
			for (Vertex v : copy.getVerts()) {
				v.groups = groups;
			}

			room.merge(copy);
			// remove faces that came only from the object copy
			for (Face f : new ArrayList<>(room.getFaces(f -> NmtUtil.equal(f.groups, groups)))) {
				room.deleteFace(f, true, true);
			}
		}

		Set<Face> searched = new LinkedIdentityHashSet<>();
		for (Face f : room.getFaces()) {
			Predicate<Edge> intersectTest;
			Predicate<Face> faceTest;

			// Each face ends up in exactly one region, so faces reached by an earlier walk are
			// skipped.
			if (searched.contains(f)) continue;

			// A face already tagged as obstacle spreads only to faces with identical groups. Any
			// other face floods outward but stops at obstacle edges, so each region is bounded by
			// where objects cut the room.
			if (f.testGroups(testGroup)) {
				intersectTest = Predicates.alwaysFalse();
				faceTest = f1 -> !NmtUtil.equal(f.groups, f1.groups);
			} else {
				// stop at edges belonging to the obstacles
				intersectTest = e -> e.partOfGroup(obstaclesGroup);
				faceTest = Predicates.alwaysFalse();
			}
			Set<Face> faces = findTouchingFaces(f, intersectTest, faceTest);

			searched.addAll(faces);

			// One interior point stands for the whole region. A region where no face yields a
			// point gets no object group.
			Optional<Point3d> pt = faces.stream().map(face -> room.findPointInFace(face)).filter(p -> p != null).findFirst();
			if (pt.isPresent()) {
				Point3d sample = pt.get();

				List<Integer> containedInGroup = new ArrayList<>();
				for (int i = 0; i < elems.length; i++) {
					Model m = models[i];
					int gr = objIdx.applyAsInt(i);
					// A region belongs to an object if its seed face already carries that object's
					// group or the sample lies inside the object's model. Several objects can
					// claim the same region.
					if (NmtUtil.findGroup(f.groups, gr) || m.contains(sample)) containedInGroup.add(gr);
				}

				if (!containedInGroup.isEmpty()) { // found an object
					int[] groups = theUtil.toIntArray(containedInGroup);
					for (Face f0 : faces) {
						f0.addGroups(groups);
					}

					for (int group : groups) {
						T obj = objPart.apply(group);
						// Each object always maps to its own fixed group, so repeated puts for the
						// same object store the same value.
						objGroup.put(obj, group);
					}
				}
			}
		}

		// The room has already been merged with the object faces here; only the map is empty.
		if (objGroup.isEmpty()) return new RoomObjectIsectInfo<>(Collections.emptyMap(), room);

		// remove obstacle-group but keep object-originated group information in room object
		Consumer<Collection<?>> func = faces -> {
			for (Object f : faces) {
				AModelObj fn = (AModelObj) f;
				fn.removeGroup(obstaclesGroup);
			}
		};
		func.accept(room.getFaces(obstaclesGroup));
		func.accept(room.getEdges(obstaclesGroup));
		func.accept(room.getVerts(obstaclesGroup));

		return new RoomObjectIsectInfo<>(objGroup, room);
	}

	/**
	 * A circle lying on a face of a room: the room, the face normal, the center and the radius. It is
	 * drawn and picked as a disk (solid) or a ring, together with any extra geometry a subclass adds.
	 * Moving it finds the room under the new center and lets the subclass build the moved geometry.
	 */
	public static abstract class ACircleGeometry implements IManipulatable, IGeom, Serializable {
		private static final long serialVersionUID = 1L;

		/** Segments of the polygon the circle is drawn with. */
		private static final int SEGMENTS = 32;

		public final IEgressOccupiable room;
		public final Vector3d normal;
		public final Point3d location;
		public final double radius;
		public final boolean solid;
		/** The disk or ring, grouped with the extra geometry. */
		private final IGeom d_geom;

		protected ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid) {
			this(room, normal, location, radius, solid, null);
		}

		protected ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid, IGeom extra) {
			this.room = room;
			this.normal = normal;
			this.location = location;
			this.radius = radius;
			this.solid = solid;

			final Point3d[] pts = circlePoints(normal, location, radius, solid);
			final IGeom circle = solid ? new NGon(pts) : new PolyLine(pts);
			if (extra == null) {
				d_geom = circle;
			} else {
				final List<IGeom> parts = new ArrayList<>(2);
				parts.add(circle);
				parts.add(extra);
				d_geom = thunderheadeng.geometry.objs.GeomUtil.group(parts);
			}
		}

		/** Points around the circle; a ring repeats the first point to close. */
		private static Point3d[] circlePoints(Vector3d normal, Point3d center, double radius, boolean solid) {
			final Vector3d n = new Vector3d(normal);
			if (n.lengthSquared() == 0) n.set(GeomConstants.VEC3D_ZPOS);
			n.normalize();
			// two unit directions in the plane of the circle
			final Vector3d u = new Vector3d();
			u.cross(n, Math.abs(n.x) < 0.9 ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_YPOS);
			u.normalize();
			final Vector3d v = new Vector3d();
			v.cross(n, u);
			final Point3d[] pts = new Point3d[solid ? SEGMENTS : SEGMENTS + 1];
			for (int i = 0; i < SEGMENTS; i++) {
				final double a = 2 * Math.PI * i / SEGMENTS;
				final Point3d p = new Point3d(center);
				p.scaleAdd(radius * Math.cos(a), u, p);
				p.scaleAdd(radius * Math.sin(a), v, p);
				pts[i] = p;
			}
			if (!solid) pts[SEGMENTS] = pts[0];
			return pts;
		}

		/**
		 * The geometry moved to the center, in the room found there, or with no room when match is
		 * null.
		 */
		protected abstract IGeom constructTransformedGeom(FindResult match, Point3d center, double radius);

		/** A copy of this geometry with the given room, normal, center and radius. */
		public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d center, double radius);

		@Override public IGeom optimize(IPointOptimizer pointOpt) { return this; }
		@Override public AABox getBoundingBox(AABox box) { return d_geom.getBoundingBox(box); }
		@Override public IDOF getDOF() { return IDOF.INVERTIBLE; }
		@Override public IDOF getRetainingDOF() { return IDOF.INVERTIBLE; }

		/** The center moves with the transform; the radius is kept and the room is found anew. */
		@Override public IGeom transform(TransformInfo xform, int flags) {
			if (xform.isIdentity()) return this;
			final Matrix4d mat = xform.getMatrix();
			final Point3d loc = Util3D.xform(mat, location);
			final FindResult res = GeomUtil.findRoom(MerlinApp.getApp().getData(),
					new Point3d(loc.x, loc.y, loc.z + 1e-06), new Point3d(loc.x, loc.y, loc.z - 1e-06), 1);
			return constructTransformedGeom(res, loc, radius);
		}

		@Override public boolean isAxisAlignedBlock(TransformInfo xform) { return false; }
		@Override public boolean isShell() { return d_geom.isShell(); }
		@Override public int getNumPrims(int flags) { return d_geom.getNumPrims(flags); }
		@Override public Iterator<Byte> iteratePrimTypes(int flags) { return d_geom.iteratePrimTypes(flags); }
		@Override public boolean canExplode() { return d_geom.canExplode(); }
		@Override public Collection<IGeom> explode(Collection<IGeom> col) { return d_geom.explode(col); }

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filt, Object node, IElemSource<Boolean> geomFilt, Point3d loc, Vector3d dir, double rad, ITest<AABox> boxFilt) {
			d_geom.pickPoints(isects, filt, node, geomFilt, loc, dir, rad, boxFilt);
		}

		@Override
		public void pickBox(Object node, IElemSource<Boolean> geomFilt, IIsectFilter filt, ConvexHull box, IBoxCollector isects) throws CancelObjectPicking {
			d_geom.pickBox(node, geomFilt, filt, box, isects);
		}

		@Override public void find(ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> res) { d_geom.find(test, res); }
		@Override public void getAll(IResult<? super IPrimitive> res) { d_geom.getAll(res); }
	}

	/**
	 * A room found at a point: the room, the normal of its face there and the point on that face.
	 */
	public static class FindResult {
		public final IEgressOccupiable room;
		public final Vector3d faceNormal;
		public final Point3d p;

		public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
		}
	}

	/**
	 * Handle that moves a circle to another point on a room face; the circle takes the room and
	 * normal found there and keeps its radius.
	 */
	public static class LocationHandle implements IHandle {

		/** What the handle is grabbed by: the center point or the whole circle. */
		public static enum GEOM_TYPE {
			POINT,
			AREA
		}

		private ACircleGeometry d_geom;
		private final GEOM_TYPE d_type;

		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}

		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom = geom;
			d_type = type;
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof LocationHandle && ((LocationHandle) o).d_type == d_type);
		}

		@Override
		public int hashCode() {
			return d_type.hashCode();
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(d_type == GEOM_TYPE.AREA ? d_geom : new Point(d_geom.location));
		}

		/** Snaps to faces of rooms. */
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
		}

		@Override
		public ISnapConstraint getConstraint(Point3d snapped) {
			return null;
		}

		@Override
		public void begin(Point3d pt, ISnapConstraint cons) {
		}

		/** Rejects a point in no room. */
		@Override
		public ACircleGeometry modify(Point3d pt) throws ManipException {
			final FindResult res = GeomUtil.findRoom(MerlinApp.getApp().getData(), pt, 0);
			if (res == null) throw new ManipException();
			d_geom = d_geom.getConstructedTransform(res.room, res.faceNormal, new Point3d(pt), d_geom.radius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}

	/**
	 * The color read from geometry whose triangles have different colors: it shows as the first
	 * color, and setting it back restores the original per-triangle props.
	 */
	public static class NonUniformColor extends Color {
		private static final long serialVersionUID = 1L;

		public final transient IPropsSrc originalProps;

		public NonUniformColor(Color first, IPropsSrc originalProps) {
			super(first.getRed(), first.getGreen(), first.getBlue(), first.getAlpha());
			this.originalProps = originalProps;
		}
	}

	/**
	 * The opacity read from geometry whose triangles have different opacities: it shows as the first
	 * triangle's opacity, and setting it back restores the original per-triangle props.
	 */
	public static class NonUniformOpacity implements IOpacity {
		public final IPropsSrc originalProps;

		public NonUniformOpacity(IPropsSrc originalProps) {
			this.originalProps = originalProps;
		}

		@Override
		public float getValue() {
			return originalProps.get(0).getColor().getAlpha() / 255f;
		}
	}

	/**
	 * Handle on the rim of a circle that changes its radius; dragging stays in the circle's plane and
	 * the radius becomes the distance from the center.
	 */
	public static class RadiusHandle implements IHandle {
		private ACircleGeometry d_geom;

		public RadiusHandle(ACircleGeometry geom) {
			d_geom = geom;
		}

		@Override
		public boolean equals(Object o) {
			return o == this || o instanceof RadiusHandle;
		}

		@Override
		public int hashCode() {
			return RadiusHandle.class.hashCode();
		}

		/** A point on the rim, in an in-plane direction perpendicular to the normal. */
		@Override
		public IGeomNode getGeom() {
			final Vector3d n = new Vector3d(d_geom.normal);
			if (n.lengthSquared() == 0) n.set(GeomConstants.VEC3D_ZPOS);
			final Vector3d dir = new Vector3d();
			dir.cross(n, Math.abs(n.x) < 0.9 ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_YPOS);
			dir.cross(dir, n);
			dir.normalize();
			final Point3d rim = new Point3d(d_geom.location);
			rim.scaleAdd(d_geom.radius, dir, rim);
			return GeomNodeUtil.newNode(new Point(rim));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d snapped) {
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}

		@Override
		public void begin(Point3d pt, ISnapConstraint cons) {
		}

		/** Rejects a zero radius. */
		@Override
		public ACircleGeometry modify(Point3d pt) throws ManipException {
			final double r = pt.distance(d_geom.location);
			if (!(r > 0)) throw new ManipException();
			d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, r);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}

	/**
	 * A room model cut by objects: each object found in the room maps to the group its faces carry in
	 * the model.
	 */
	public static class RoomObjectIsectInfo<T> {
		public final Map<T, Integer> objIdMap;
		public final Model model;

		public RoomObjectIsectInfo(Map<T, Integer> objIdMap, Model model) {
			this.objIdMap = objIdMap;
			this.model = model;
		}

		/** True when no object lies in the room. */
		public boolean isEmpty() {
			return objIdMap.isEmpty();
		}

		/** The faces of the room that the object covers; none when it is not in the room. */
		public Collection<Face> getFaces(T obj) {
			final Integer group = objIdMap.get(obj);
			if (group == null) return Collections.emptyList();
			return model.getFaces(f -> NmtUtil.findGroup(f.groups, group));
		}
	}
}
