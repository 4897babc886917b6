package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.MerlinPrefs;
import merlin.data.INameGenerator;
import merlin.geom.GeomUtil;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUtil {

	public static final int CLEANUP_EXTERNAL_EXTRA = 1;
	/**
	 * Interior edges used by only one face are removed, as are face vertices left without edges.
	 */
	public static final int CLEANUP_INTERNAL_EXTRA = 2;
	/**
	 * Adjacent coplanar faces with the same groups are merged.
	 */
	public static final int CLEANUP_ADJ_FACES = 4;
	/**
	 * Collinear edges meeting at a vertex that has no other edges are merged.
	 */
	public static final int CLEANUP_ADJ_EDGES = 8;
	public static final int CLEANUP_FACE_ORIENTS = 16;
	/**
	 * MATCH_ALL_GROUP_IDS is not included, so by default edge merging compares only boundary
	 * markers.
	 */
	public static final int CLEANUP_ALL =
			CLEANUP_EXTERNAL_EXTRA | CLEANUP_INTERNAL_EXTRA | CLEANUP_ADJ_FACES | CLEANUP_ADJ_EDGES | CLEANUP_FACE_ORIENTS;
	/**
	 * Should the group IDs of two edges match completely before they can be merged?
	 * If true, when merging edges, the following formula is met:
	 * <BR>thisEdge.groups.equals(otherEdge.groups)
	 * <BR>If false, only boundary versus non-boundary markers need to be identical.
	 */
	public static final int MATCH_ALL_GROUP_IDS = 0x20; //32

	public static final boolean FORCE_CLEANUP_DEFAULT = false;


	public static Model cleanup(Model aModel, int flags, Predicate<Edge> pred) {
		return cleanup(aModel, flags, pred, FORCE_CLEANUP_DEFAULT);
	}

	/**
	 * Always works on a clone and leaves aModel untouched. aModel itself is returned when flags is
	 * 0, when mesh optimization is off and forceCleanup is false, when no pass changes anything,
	 * or when a pass or the integrity check throws.
	 */
	public static Model cleanup(Model aModel, int flags, Predicate<Edge> pred, boolean forceCleanup) {
		Model orig, clone;
		boolean changed;
		BitOptions opts;

		if(flags == 0)
			return aModel;
		if(!forceCleanup && !((Boolean)MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION)).booleanValue())
			return aModel;

		orig = aModel;
		try {
			clone = orig.clone();

			//verifies that faces only use edges of the model and own their loop vertices
			Runnable checkIntegl = new Runnable() {
				@Override
				public void run() {
					for(Face f : clone.getFaces()) {
						for(FaceLoop fl : f.edgeLoops) {
							for(EdgeUse eu : fl.edges) {
								if(!clone.getEdges().contains(eu.edge))
									throw new RuntimeException();
							}
							if(fl.vert != null && fl.vert.face != f)
								throw new RuntimeException();
						}
					}
				}
			};
			opts = new BitOptions(flags);
			changed = false;
			// The passes always run in this order, whatever the bit order of flags, and each works
			// on the result of the ones before it.
			if(opts.get(CLEANUP_EXTERNAL_EXTRA))
				changed |= removeExternalExtraneous(clone);
			if(opts.get(CLEANUP_ADJ_FACES))
				changed |= mergeFaces(clone);
			if(opts.get(CLEANUP_INTERNAL_EXTRA))
				changed |= removeInternalExtraneous(clone);
			if(opts.get(CLEANUP_ADJ_EDGES))
				changed |= mergeEdges(clone, flags, pred);
			if(opts.get(CLEANUP_FACE_ORIENTS))
				changed |= ensureProperFaceOrient(clone);
			if(!changed)
				return orig;

			// A failed check throws into the catch below, so a broken clone is never returned.
			checkIntegl.run();
			return clone;
		} catch(Exception anErr) {
			anErr.printStackTrace();
			return orig;
		}
	}


	private static boolean removeExternalExtraneous(Model aModel) {
		List<Edge> lReqdDels;
		List<Vertex> zReqdDels;
		boolean changed;

		//erase edges that no face uses
		lReqdDels = new ArrayList<Edge>();
		for(Edge e : aModel.getEdges()) {
			if(e.faces.isEmpty())
				lReqdDels.add(e);
		}
		changed = false;
		changed |= !lReqdDels.isEmpty();
		for(Edge e : lReqdDels)
			aModel.deleteEdge(e, true);

		//erase floating vertices
		zReqdDels = new ArrayList<Vertex>();
		for(Vertex v : aModel.getVerts()) {
			if(v.face == null && v.edges.isEmpty())
				zReqdDels.add(v);
		}
		changed |= !zReqdDels.isEmpty();
		for(Vertex v : zReqdDels)
			aModel.deleteVertex(v);
		return changed;
	}

	/**
	 * An edge is dropped from its faces only when it is not a boundary edge, has exactly two faces
	 * with equal groups, and the planes match within 1e-06. Either plane may be negated, so faces
	 * pointing opposite ways still merge.
	 */
	private static boolean mergeFaces(Model aModel) {
		boolean changed;
		List<Edge> reqdDisconnects;
		Face fa, fb;

		changed = false;
		reqdDisconnects = new ArrayList<Edge>();
		for(Edge e : aModel.getEdges()) {
			//boundary edges are kept
			if(e.partOfGroup(1))
				continue;
			if(e.faces.size() != 2)
				continue;
			fa = e.faces.get(0);
			fb = e.faces.get(1);
			if(!NmtUtil.equal(fa.groups, fb.groups))
				continue;
			if(fa.plane.epsilonEquals(fb.plane, 1e-06)
					|| fa.plane.epsilonEquals(fb.plane.negate(), 1e-06)) {
				reqdDisconnects.add(e);
			}
		}
		changed |= !reqdDisconnects.isEmpty();
		for(Edge e : reqdDisconnects)
			aModel.removeEdgeFromFaces(e);
		return changed;
	}

	private static boolean removeInternalExtraneous(Model aModel) {
		boolean changed;
		List<Edge> lReqdExtExDels;
		List<Vertex> zReqdExtVertExDels;

		changed = false;
		//remove any internal edges that have only one face
		lReqdExtExDels = new ArrayList<Edge>();
		for(Edge e : aModel.getEdges()) {
			if(e.partOfGroup(1))
				continue;
			if(e.faces.size() == 1)
				lReqdExtExDels.add(e);
		}
		changed |= !lReqdExtExDels.isEmpty();
		for(Edge e : lReqdExtExDels)
			aModel.removeEdgeFromFace(e);

		//remove any vertices that have no edges (they must be part of a face)
		zReqdExtVertExDels = new ArrayList<Vertex>();
		for(Vertex v : aModel.getVerts()) {
			if(v.edges.isEmpty() && v.face != null)
				zReqdExtVertExDels.add(v);
		}
		changed |= !zReqdExtVertExDels.isEmpty();
		for(Vertex v : zReqdExtVertExDels)
			aModel.removeVertexFromFace(v);
		return changed;
	}

	/**
	 * A vertex is removed only when it has exactly two edges that meet at a straight angle within
	 * 1e-06 of the dot product, their groups match, and neither edge satisfies pred.
	 */
	private static boolean mergeEdges(Model aModel, int flags, Predicate<Edge> pred) {
		boolean changed;
		BiPredicate<Edge, Edge> grpMatch;
		List<Vertex> reqdZerts;
		Edge ea, eb;
		Vector3d va, vb;

		changed = false;
		if((flags & MATCH_ALL_GROUP_IDS) == MATCH_ALL_GROUP_IDS)
			grpMatch = (eA, eB) -> NmtUtil.equal(eA.groups, eB.groups);
		else
			grpMatch = (eA, eB) -> isBoundary(eA) == isBoundary(eB);

		reqdZerts = new ArrayList<Vertex>();
		for(Vertex v : aModel.getVerts()) {
			if(v.edges.size() != 2)
				continue;
			ea = v.edges.get(0);
			eb = v.edges.get(1);
			// Example: ea runs from (0,0,0) to v=(1,0,0) and eb from v to (2,0,0). va=(1,0,0) is
			// negated to (-1,0,0) because v is ea.v2, vb=(1,0,0), and the dot product is -1, so v
			// is removed.
			va = ea.curve.getTangent(0);
			va.normalize();
			vb = eb.curve.getTangent(0);
			vb.normalize();
			if(v == ea.v2)
				va.negate();
			if(v == eb.v2)
				vb.negate();
			if(theUtil.eq(va.dot(vb), -1, 1e-06)) {
				//both tangents point away from the vertex in opposite directions: the edges run along the same axis.
				//the groups must match
				if(!grpMatch.test(ea, eb))
					continue;
				//edges matching the predicate must stay unmerged
				if(pred.test(ea) || pred.test(eb))
					continue;
				reqdZerts.add(v);
			}
		}
		changed |= !reqdZerts.isEmpty();
		aModel.removeVerticesFromEdges(reqdZerts);
		return changed;
	}

	/**
	 * flips faces that point down, then flips faces whose orientation is inconsistent with
	 * the flat faces they connect to.
	 */
	public static boolean ensureProperFaceOrient(Model aModel) {
		boolean ret;
		Collection<Face> reqdFlips;

		ret = false;
		// Downward flat faces are flipped before the consistency pass, so every flat seed of that
		// pass faces up.
		reqdFlips = findFlatFacesThatPointDown(aModel);
		for(Face f : reqdFlips) {
			f.flipOrient();
			ret = true;
		}
		reqdFlips = new LinkedHashSet<Face>();
		findInconsistentFaces(aModel, reqdFlips, null);
		for(Face f : reqdFlips) {
			f.flipOrient();
			ret = true;
		}
		return ret;
	}

	/**
	 * find faces that are both flat and point down, so they can be flipped.
	 */
	private static Collection<Face> findFlatFacesThatPointDown(Model aModel) {
		Collection<Face> ret;
		Vector3d down;
		double longitudinalErr;

		// The immutable empty set is returned when nothing points down. On the first hit it is
		// replaced by a deque, so the message prints once per call.
		ret = Collections.emptySet();
		down = new Vector3d(0, 0, -1);
		longitudinalErr = 0.7766715171374766; //44.5 degrees
		for(Face f : aModel.getFaces()) {
			// Vector3d.angle returns radians.
			if(!(f.plane.getNormal().angle(down) <= longitudinalErr))
				continue;
			if(ret.isEmpty()) {
				ret = new ArrayDeque<Face>();
				System.err.println("Downward facing face detected.");
			}
			ret.add(f);
		}
		return ret;
	}


	/**
	 * collects into resNegate the faces whose orientation is inconsistent with the flat faces they
	 * connect to, and into resLeave the faces that could not be reached from any flat face.
	 * either collection may be null.
	 */
	private static void findInconsistentFaces(Model aModel, Collection<Face> resNegate, Collection<Face> resLeave) {
		// Breadth-first walk seeded with every flat face, each taken as good and never negated.
		// Faces never reached stay in zAll and go to resLeave.
		Collection<Face> zAll, zNegSet, zLate;
		Deque<Face> zFifo;
		Deque<ConnectedFace> zNextz;
		boolean isNegSet;
		ConnectedFace cf;
		Vector3d up, down;
		EdgeUse param1, zRet;


		//seed with all up and down facing faces.
		//- remove those from the list of unknown.
		zAll = new LinkedHashSet<Face>(aModel.getFaces());
		zFifo = new ArrayDeque<Face>();
		//- add adjacent faces not already inspected into FIFO.
		zNextz = new ArrayDeque<ConnectedFace>();
		zNegSet = new LinkedHashSet<Face>();
		up = new Vector3d(0, 0, 1);
		down = new Vector3d(0, 0, -1);
		double longitudinalErr = 0.7766715171374766; //44.5 degrees
		//queue all the flat faces.
		for(Face f : zAll) {
			if(!(f.plane.getNormal().angle(up) <= longitudinalErr || f.plane.getNormal().angle(down) <= longitudinalErr)) {
				continue;
			}
			zFifo.add(f);
		}
		zAll.removeAll(zFifo);
		//faces already visited
		zLate = new LinkedHashSet<Face>(zFifo);

		//for each of those flat faces, be sure to grab adjacent faces
		for(Face f : zFifo) {
			zLate.add(f);
			for(ConnectedFace cf2 : getNeighborFaces(f, true)) {
				if(!zLate.contains(cf2.face)) {
					zNextz.add(cf2);
				}
			}
		}
		while(!zNextz.isEmpty()) {
			cf = zNextz.removeFirst();

			// A face can be queued several times before it is visited. Only the first visit sets
			// its state, and later entries are dropped here.
			if(zLate.contains(cf.face))
				continue;
			//a face shares the state of the face it is reached from when both use the shared edge in
			//opposite directions, otherwise its state is the opposite one
			param1 = cf.fromEdgeUse;
			zRet = getEdgeUse(cf.face, param1.edge);
			// Example: if the face it is reached from is good and uses the shared edge with orient
			// true while this face uses it with false, the uses run opposite, so this face is
			// good. With equal orients this face is negated.
			if(param1.orient != zRet.orient) {
				isNegSet = !cf.fromFaceIsGood;
			}
			else {
				isNegSet = cf.fromFaceIsGood;
			}
			zAll.remove(cf.face);
			if(isNegSet) {
				zNegSet.add(cf.face);
			}
			zLate.add(cf.face);
			//- queue the faces sharing edges with this one.
			for(ConnectedFace zSf : getNeighborFaces(cf.face, !isNegSet)) {
				if(!zLate.contains(zSf.face)) {
					zNextz.add(zSf);
				}
			}
		}
		if(resNegate != null)
			resNegate.addAll(zNegSet);
		if(resLeave != null)
			resLeave.addAll(zAll);
	}

	private static Collection<ConnectedFace> getNeighborFaces(Face aStart, boolean aStartIsGood) {
		Collection<ConnectedFace> ret;

		ret = new LinkedHashSet<ConnectedFace>();
		for(FaceLoop fl : aStart.edgeLoops) {
			for(EdgeUse eu : fl.edges) {
				for(Face f : eu.edge.faces) {
					if(f.equals(aStart))
						continue;
					ret.add(new ConnectedFace(aStartIsGood, eu, f));
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first use only. Throws when the face does not use the edge.
	 */
	private static EdgeUse getEdgeUse(Face f, Edge e) {
		for(FaceLoop fl : f.edgeLoops) {
			for(EdgeUse eu : fl.edges) {
				if(eu.edge.equals(e))
					return eu;
			}
		}
		throw new IllegalArgumentException("Face isn't using that edge.");
	}

	/**
	 * return the curves of aSurface's boundary edges that pass aCrop.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable aSurface, ITest<AABox> aCrop) {
		Model model;
		List<ICurve> ret;
		List<? extends Edge> bndyEdges;

		model = aSurface.getModel();
		ret = new ArrayList<ICurve>();
		bndyEdges = model.findEdge(aCrop);
		for(Edge e : bndyEdges) {
			if(e.partOfGroup(1)) {
				ret.add(GeomUtil.toGeomCurve(e.curve));
			}
		}
		return ret;
	}

	/**
	 * Faces connect only across non-boundary edges. An empty model gives an empty list. When the
	 * first component holds every face, a fixed-size list holding aTarget itself is returned
	 * instead of a copy.
	 */
	public static List<Model> separate(Model aTarget) {
		List<Model> ret;
		Model zCmp;
		Set<Face> fa;
		Set<Face> zAll;

		ret = new ArrayList<Model>();
		zAll = new LinkedIdentityHashSet<Face>();

		for(Face f : aTarget.getFaces()) {
			fa = findTouchingFaces(aTarget, f, zAll);
			if(fa.isEmpty())
				continue;
			if(fa.size() == aTarget.getFaces().size()) {
				assert ret.isEmpty();
				return Arrays.asList(aTarget);
			}
			zCmp = new Model();
			zCmp.add(fa, Collections.emptyList(), Collections.emptyList());
			ret.add(zCmp);
		}
		return ret;
	}


	private static Set<Face> findTouchingFaces(Model aModel, Face aStart, Set<Face> alreadyChecked) {
		Stack<Face> nextz;
		Set<Face> stairFaces;

		// alreadyChecked is shared across calls, so each face lands in exactly one component. A
		// face seen before gives an empty set.
		if(!alreadyChecked.add(aStart))
			return Collections.emptySet();
		nextz = new Stack<Face>();
		nextz.push(aStart);
		stairFaces = new LinkedIdentityHashSet<Face>();
		while(!nextz.isEmpty()) {
			aStart = nextz.pop();
			stairFaces.add(aStart);
			for(FaceLoop fl : aStart.edgeLoops) {
				for(EdgeUse eu : fl.edges) {
					//faces do not connect across boundary edges
					if(eu.edge.partOfGroup(1))
						continue;
					for(Face flat : eu.edge.faces) {
						// Faces are marked when pushed, so each is pushed at most once.
						if(flat != aStart && alreadyChecked.add(flat)) {
							nextz.push(flat);
						}
					}
				}
			}
		}

		return stairFaces;
	}


	public static void assignSeparatedProps(List<EgressRoom> aRooms, INameGenerator aNamer) {
		EgressRoom newRoom;

		// Index 0 keeps its color and name. The current name is read before the namer advances.
		for(int i = 1; i < aRooms.size(); i++) {
			newRoom = aRooms.get(i);

			newRoom.setColor(theUtil.newRandomColor());
			newRoom.setName(aNamer.getCurrentName());
			aNamer.nextName();
		}
	}

	private static boolean isBoundary(Edge e) {
		return e.partOfGroup(1);
	}

	/**
	 * Sums the overlap of the z = 0 projections of each pair of non-vertical faces whose footprint
	 * columns meet. Returns true once the total exceeds R_PROT. Models with fewer than two faces
	 * return false.
	 */
	public static boolean overlapsSelf(Model aModel) {
		final double R_PROT = 0.50; //total overlap area tolerated

		Set<Face> seenFaces;
		AABox selFaceBox, selFaceBoxAbs, faBounds;
		List<Face> mayMatchFaces;
		double areNow2;
		Area cmpFaceArea, othFaceArea;
		Map<Face, Area> _cache;

		if(aModel.getFaces().size() <= 1)
			return false;
		// Scaling by 1.2 lets each column's z range cover every face in the model.
		selFaceBox = aModel.getBoundingBox().scale(1.2);
		_cache = new IdentityHashMap<Face, Area>();
		areNow2 = 0;
		seenFaces = new LinkedIdentityHashSet<Face>();
		selFaceBoxAbs = new AABox();

		for(Face fa : aModel.getFaces()) {
			if(!seenFaces.add(fa))
				continue;
			if(isVertical(fa))
				continue;
			//the face's footprint extended over the model's full height
			faBounds = fa.getBounds();
			selFaceBoxAbs.set(faBounds.getMinX(), faBounds.getMinY(), selFaceBox.getMinZ(),
					faBounds.getMaxX(), faBounds.getMaxY(), selFaceBox.getMaxZ());
			mayMatchFaces = aModel.findFaces(selFaceBoxAbs);
			assert(mayMatchFaces.contains(fa));
			//is the only one in that column, so we don't care...
			if(mayMatchFaces.size() <= 1)
				continue;
			for(Face faOther : mayMatchFaces) {
				//don't compare self
				if(fa == faOther)
					continue;
				if(isVertical(faOther))
					continue;
				//skip faces already processed
				if(seenFaces.contains(faOther))
					continue;
				cmpFaceArea = getArea(fa, _cache);
				// When fa has no area, the rest of its column is skipped.
				if(cmpFaceArea == null)
					break;
				othFaceArea = getArea(faOther, _cache);
				if(othFaceArea == null)
					continue;
				areNow2 += getOverlap(cmpFaceArea, othFaceArea);
				if(theUtil.gt(areNow2, R_PROT, 1e-09)) {
					return true;
				}
			}
		}
		return false;
	}

	private static final Plane3d s_z0 = new Plane3d(0, 0, 1, 0);

	private static Area getArea(Face aFace, Map<Face, Area> _cache) {
		Area ret;

		ret = _cache.get(aFace);
		// Null results are cached too, so a face without an area is not converted again.
		if(ret == null && !_cache.containsKey(aFace)) {
			ret = GeomUtil.toArea(aFace, s_z0);
			_cache.put(aFace, ret);
		}
		return ret;
	}

	private static double getOverlap(Area aCmpFaceArea, Area aFaceOther) {
		// Area.intersect changes its receiver, so the cached Area is cloned first.
		aCmpFaceArea = (Area)aCmpFaceArea.clone();
		aCmpFaceArea.intersect(aFaceOther);
		return AreaUtil.area(aCmpFaceArea, null, 0, 1e-09);
	}

	private static boolean isVertical(Face fa) {
		// A plane with z near 0 has a horizontal normal, and its projection onto z = 0 has no
		// area.
		return theUtil.eq0(fa.plane.z, 1e-09);
	}


	static final class ConnectedFace {
		public final boolean fromFaceIsGood;
		public final EdgeUse fromEdgeUse;
		public final Face face;

		public ConnectedFace(boolean aFlatGood, EdgeUse aEuse, Face aFace) {
			fromFaceIsGood = aFlatGood;
			fromEdgeUse = aEuse;
			face = aFace;
		}
	}

}
