/*
 * Immutable geometry for a corridor spanning two door edges, defined by four boundary points plus
 * optional door widths and an optional 2D direction. Drawing geometry is built on demand by
 * constructGeom and held in two soft caches: a display version used for bounds and primitive
 * counts, and a selectable version used for picking and searches. optimize, setDirection,
 * transform and reverse never modify the object; they return either this (when nothing changes) or
 * a new instance. Subclasses use the includeFaces, includeBorder and includeDirArrow hooks to
 * choose which parts constructGeom emits.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.theUtil;

/**
 * Special Geom for being auto generated for Rooms
 */
public class EgressCorridor$CorridorGeom implements Serializable, IManipulatable, IGeom {
	static final long serialVersionUID = 1L;

	/**
	 * The two door edges the corridor connects; transform may swap the endpoints of both.
	 */
	public final LineSeg edge1;
	public final LineSeg edge2;
	/**
	 * Either may be null; transform scales a non-null width by the same ratio as its edge's
	 * length.
	 */
	public final Double door1Width;
	public final Double door2Width;
	/**
	 * May be null, in which case setDirection and transform keep it null.
	 */
	public final Vector2d dirVec;
	/**
	 * DoorInfo reads boundary[0]-[1] as the door 1 edge and boundary[2]-[3] as the door 2 edge.
	 */
	public final Point3d[] boundary; // length 4 or 2

	// transients
	private transient SoftCachedValue<IGeom> d_geom = new SoftCachedValue<>();
	/**
	 * Both caches are soft, so the built geometry can be reclaimed under memory pressure and
	 * rebuilt on the next getGeom call.
	 */
	private transient SoftCachedValue<IGeom> d_selectableGeom = new SoftCachedValue<>();

	/**
	 * Arrow size in model units: a tip 0.5 long and a base 0.2 wide, laid out by generateArrow.
	 */
	public static final double ARROW_LENGTH = 0.5;
	public static final double ARROW_WIDTH = 0.2;

	public EgressCorridor$CorridorGeom(LineSeg edge1, LineSeg edge2, Double door1width, Double door2width, Vector2d dirVec, Point3d[] boundary) {
		this.edge1 = edge1;
		this.edge2 = edge2;
		this.door1Width = door1width;
		this.door2Width = door2width;
		this.dirVec = dirVec;
		this.boundary = boundary;
	}

	/**
	 * Transient fields are not initialised during deserialization, so both caches are recreated
	 * here; without this, getGeom would fail on a deserialized instance.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_geom = new SoftCachedValue<>();
		d_selectableGeom = new SoftCachedValue<>();
	}

	/**
	 * @return false if one sided
	 */
	public boolean isValid() {
		// Depends only on whether boundary is non-null.
		return getBoundary() != null;
	}

	/**
	 * Point3d.equals compares coordinates, so this returns itself when both edges come back as the
	 * same instances and every boundary point matches by value. Widths and direction carry over
	 * unchanged.
	 */
	@Override
	public EgressCorridor$CorridorGeom optimize(IPointOptimizer pointOptimizer) {
		LineSeg e1 = edge1.optimize(pointOptimizer);
		LineSeg e2 = edge2.optimize(pointOptimizer);
		Point3d[] bd = new Point3d[boundary.length];
		for (int i = 0; i < boundary.length; i++) {
			bd[i] = (Point3d) pointOptimizer.getExisting(boundary[i]);
		}

		if (e1 == edge1 && e2 == edge2 && Arrays.equals(boundary, bd)) {
			return this;
		}

		return new EgressCorridor$CorridorGeom(e1, e2, door1Width, door2Width, dirVec, bd);
	}

	/**
	 * The direction is fitted to the corridor's centre line: with two boundary points that line
	 * runs between them, and with four it runs from the midpoint of 0-3 to the midpoint of 1-2. A
	 * null argument clears the direction.
	 */
	public EgressCorridor$CorridorGeom setDirection(Vector2d dirVec) {
		Vector2d adjDir = null;
		if (dirVec != null) {
			Point3d[] boundary = getBoundary();
			LineSeg le = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1]) : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]),
					Util3D.getMidPoint(boundary[1], boundary[2]));
			adjDir = EgressDoorDir.adjustForDoor(dirVec, le);
		}

		if (Objects.equals(adjDir, this.dirVec)) {
			return this;
		}

		return new EgressCorridor$CorridorGeom(edge1, edge2, door1Width, door2Width, adjDir, boundary);
	}

	/**
	 * Bounds and primitive counts come from the display geometry (isSelect false), not the
	 * selectable one.
	 */
	@Override
	public AABox getBoundingBox(AABox bb) {
		return getGeom(false).getBoundingBox(bb);
	}

	public boolean isAxisAlignedBlock(TransformInfo parentToLocal) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public int getNumPrims(int type) {
		return getGeom(false).getNumPrims(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Byte> iteratePrimTypes(int type) {
		return getGeom(false).iteratePrimTypes(type);
	}

	public boolean canExplode() {
		return true;
	}

	public Collection<IGeom> explode(Collection<IGeom> to) {
		to.add(getGeom(false));
		return to;
	}

	public IDOF getDOF() {
		return IDOF.INVERTIBLE;
	}

	public IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	/**
	 * An identity transform returns this. Otherwise edges, boundary and direction are each mapped
	 * through the same matrix.
	 */
	@Override
	public IGeom transform(TransformInfo parentToLocal, int depth) {
		if (parentToLocal.isIdentity()) {
			return this;
		}

		Matrix4d m = parentToLocal.getMatrix();
		Double newDoor1Width = this.door1Width;
		Double newDoor2Width = this.door2Width;

		// do edges first
		double origLen1 = edge1.p1.distance(edge1.p2);
		LineSeg newEdge1 = new LineSeg(Util3D.xform(m, edge1.p1), Util3D.xform(m, edge1.p2));
		LineSeg newEdge2 = new LineSeg(Util3D.xform(m, edge2.p1), Util3D.xform(m, edge2.p2));
		// note that at the end, we may need to reverse edge1 and/or edge2

		// new width = old width * new length / old length
		double newLen1 = newEdge1.p1.distance(newEdge1.p2);

		// compute the new boundary
		Point3d[] newBoundary = new Point3d[this.boundary.length];
		for (int i = 0; i < this.boundary.length; i++) {
			newBoundary[i] = Util3D.xform(m, this.boundary[i]);
		}
		// The normal comes from boundary points 0, 1 and 2. When the transform flips it below +Z,
		// as a mirror can, both edges are reversed so they keep their orientation relative to the
		// boundary.
		Vector3d newPlaneNormal = Util3D.cross(Util3D.vector(newBoundary[0], newBoundary[1]), Util3D.vector(newBoundary[0], newBoundary[2]));
		newPlaneNormal.normalize();

		// use the plane normal to restore the original "reversed" condition.
		if (theUtil.lt0(newPlaneNormal.dot(GeomConstants.VEC3D_ZPOS), 1e-06)) {
			newEdge1 = new LineSeg(newEdge1.p2, newEdge1.p1);
			newEdge2 = new LineSeg(newEdge2.p2, newEdge2.p1);
		}

		// Widths keep their proportion to the edge: 0.9 on an edge of length 3 that becomes 6
		// scales to 0.9 / 3 * 6 = 1.8.
		if (this.door1Width != null) {
			newDoor1Width = this.door1Width / origLen1 * newLen1;
		}

		if (this.door2Width != null) {
			double origLen2 = edge2.p1.distance(edge2.p2);
			double newLen2 = newEdge2.p1.distance(newEdge2.p2);
			newDoor2Width = this.door2Width / origLen2 * newLen2;
		}

		// The 2D direction is lifted to 3D, transformed, and projected back to 2D.
		Vector2d newDir = null;
		if (this.dirVec != null) {
			Vector3d normal = GeomUtil.to3d(this.dirVec, false);
			Vector3d dirVec3d = Util3D.xform(m, normal);
			newDir = GeomUtil.to2d(dirVec3d, true);
		}

		return new EgressCorridor$CorridorGeom(newEdge1, newEdge2, newDoor1Width, newDoor2Width, newDir, newBoundary);
	}

	/**
	 * Picking, find and getAll all go to the selectable geometry, whose closed border outline can
	 * be hit anywhere around the corridor.
	 */
	@Override
	public void pickBox(Object arg0, IElemSource<Boolean> arg1, IIsectFilter arg2, ConvexHull arg3, IBoxCollector arg4) throws CancelObjectPicking {
		// box intersection - intersect with subgeom
		getGeom(true).pickBox(arg0, arg1, arg2, arg3, arg4);
	}

	@Override
	public void pickPoints(IIsectCollector arg0, IIsectFilter arg1, Object arg2, IElemSource<Boolean> arg3,
			Point3d arg4, Vector3d arg5, double arg6, ITest<AABox> arg7) {
		getGeom(true).pickPoints(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
	}

	@Override
	public void find(ITest<AABox> arg0, IResult<? super IGeom.FoundPrimitive> arg1) {
		getGeom(true).find(arg0, arg1);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		getGeom(true).getAll(result);
	}

	public Point3d[] getBoundary() {
		return boundary;
	}

	/**
	 * Generates geom.
	 */
	public IGeom getGeom(boolean isSelect) {
		// Each flag value has its own cache, so the display and selectable versions are built
		// independently and at most once until the cache drops them.
		if (!isSelect) {
			return d_geom.get(() -> constructGeom(false));
		} else {
			return d_selectableGeom.get(() -> constructGeom(true));
		}
	}

	// the following hooks allow subclasses to do more custom things

	protected boolean includeDirArrow() {
		return false;
	}

	protected boolean includeFaces() {
		return true;
	}

	protected boolean includeBorder() {
		return true;
	}

	/**
	 * make the corridor geometry out of the two door edges. isSelect means it must be selectable geometry, which uses a closed border line around the whole
	 * boundary.
	 */
	protected IGeom constructGeom(boolean isSelect) {
		// Read through the overridable hooks, so a subclass can change the output without
		// overriding this method.
		boolean includeEdges = includeFaces();
		boolean includeBorder = includeBorder();
		boolean includeArrowGeom = includeDirArrow();

		// only if two sided
		Point3d[] boundary = getBoundary();
		// A null boundary yields empty geometry instead of an exception.
		if (boundary == null) {
			return EmptyGeom.INSTANCE;
		}

		// make faces geom (filled in polygon) for shading
		// this is done differently if doors are not coplanar
		ArrayList<IGeom> geom = new ArrayList<>(3);

		// optional interior faces
		if (includeEdges) {
			// Planar boundaries become one quad. Otherwise the shape is split along the 0-2
			// diagonal into two triangles.
			if (Util3D.areCoplanar(1e-06, boundary)) {
				// use quad for planar
				geom.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
			} else {
				final GeomGroup gg = new GeomGroup(Arrays.asList(
						new Triangle(boundary[0], boundary[1], boundary[2]),
						new Triangle(boundary[0], boundary[2], boundary[3])));
				geom.add(gg);
			}
		}

		if (includeBorder) {
			if (isSelect) {
				geom.add(new PolyLine(new Point3d[] { boundary[0], boundary[1], boundary[2], boundary[3], boundary[0] }));
			} else {
				final GeomGroup gg = new GeomGroup(
						Arrays.asList(new LineSeg(boundary[1], boundary[2]), new LineSeg(boundary[0], boundary[3])));
				geom.add(gg);
			}
		}

		if (includeArrowGeom) {
			geom.add(generateArrow(this.edge1, this.edge2, boundary));
		}

		// The list's capacity of 3 matches the three optional parts: faces, border and arrow.
		geom.trimToSize();

		return new GeomGroup(geom);
	}

	protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] boundary) {
		// If the side 0-3 or the side 1-2 has collapsed to a point (within 1e-06), no arrow is
		// drawn.
		if (boundary[0].epsilonEquals(boundary[3], 1e-06) || //
				boundary[1].epsilonEquals(boundary[2], 1e-06)) {
			return EmptyGeom.INSTANCE;
		}

		/* lastly, put the dir vec arrows in. draw a line from the midpoint of edge1 to
		 * the midpoint of edge2. then put a wedge at the end of the line with the long axis perpendicular to direction */
		Point3d mp1 = Util3D.getMidPoint(boundary[0], boundary[1]);
		Point3d mp2 = Util3D.getMidPoint(boundary[2], boundary[3]);
		// The arrow always runs from mp1 to mp2. The isDoor1Bottom check decides which door
		// midpoint is the tail and which is the tip.
		if (!EgressCorridor.isDoor1Bottom(edge1.p1, edge2.p1)) {
			Point3d temp = mp1;
			mp1 = mp2;
			mp2 = temp;
		}

		LineSeg line = new LineSeg(mp1, mp2);
		Vector3d vec = line.getTangent(0, ICurve.Orient.POSITIVE, /*unit*/true);
		// Walks back 0.5 from the tip mp2 along the shaft to get the centre of the arrowhead's
		// base.
		vec.scale(ARROW_LENGTH);
		/*center*/Point3d cen = Util3D.sub(mp2, vec);
		/*right*/Vector3d right = Util3D.vectorN(boundary[3], boundary[2]);
		// The base is laid along the boundary[3] to boundary[2] direction and extends 0.1 to each
		// side of cen, giving a total width of 0.2.
		right.scale(ARROW_WIDTH / 2);
		/*right*/Point3d right2 = Util3D.sub(cen, right);
		/*left*/Point3d left2 = Util3D.add(cen, right);
		Triangle tri = new Triangle(right2, left2, mp2);

		// lift it slightly so it's still offset
		tri = ((Triangle) tri.transform(TransformUtil.translate(0, 0, 0.01).getInfo(), 0));
		// Both the triangle and the shaft are raised 0.01 in z so they draw just above the faces.
		line = (LineSeg) line.transform(TransformUtil.translate(0, 0, 0.01).getInfo(), 0);
		return new GeomGroup(Arrays.asList(tri, line));
	}

	/**
	 * @return new geom with the two edges swapped. will be null if it can't be reversed.
	 */
	protected EgressCorridor$CorridorGeom reverse() {
		// Runs under the application's data read lock while it rebuilds the corridor.
		try (MerlinData.ReadLock h = MerlinApp.getApp().getData().lockRead()) {
			EgressCorridor$CorridorGeom c = this;
			Point3d[] boundary = c.getBoundary();
			double d2offset1 = Util3D.tOnLineSeg(c.edge2.p1, c.edge2.p2, boundary[2]);
			double d2offset2 = Util3D.tOnLineSeg(c.edge2.p1, c.edge2.p2, boundary[3]);
			double d1offset1 = Util3D.tOnLineSeg(c.edge1.p1, c.edge1.p2, boundary[0]);
			double d1offset2 = Util3D.tOnLineSeg(c.edge1.p1, c.edge1.p2, boundary[1]);
			// Each boundary point is expressed as a parameter along its own edge, then a corridor
			// is sought with edge2 and its offsets passed in the first position and edge1 in the
			// second, which swaps the two doors' roles.
			EgressCorridor$CorridorGeom ppair2 = CorridorUtil.findBoundaryCorr(null, c.edge2, d2offset1, d2offset2, null, c.edge1, d1offset1, d1offset2,
					c.door1Width, c.door2Width, Double.MAX_VALUE, false);
			// No result, or a result with only two boundary points, counts as not reversible.
			if (ppair2 == null || ppair2.boundary.length == 2) {
				return null;
			}

			// Reapplies the current direction so it is refitted to the new centre line.
			return ppair2.setDirection(dirVec);
		}
	}

	/**
	 * Emits six handles: one RoomHandle for each flag value and one EdgeLocHandle for each of the
	 * four pairs of flags.
	 */
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// foreach door
		handles.accept(new RoomHandle(this, this, true));
		handles.accept(new RoomHandle(this, this, false));
		handles.accept(new EdgeLocHandle(this, this, true, true));
		handles.accept(new EdgeLocHandle(this, this, true, false));
		handles.accept(new EdgeLocHandle(this, this, false, true));
		handles.accept(new EdgeLocHandle(this, this, false, false));
	}
}
