/*
 * Holds an immutable door shape between up to two rooms: each room's attached edge, a boundary of
 * two points (thin door) or four points (thick door), an optional direction through the door and a
 * flag that enables manipulation handles. All display, bounds and picking queries go to an IGeom
 * that the static getGeom builds from the boundary. That IGeom is kept in two lazily filled
 * caches, one for display and one for picking. setDirection, optimize, transform and reverseDoor
 * return this when nothing changes and otherwise build a new instance, so each instance fills its
 * caches from its own fields. transform rebuilds the boundary from the transformed attached edges
 * and drops both room references.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;
import merlin.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.theUtil;

/**
 * <p>
 * Door geometry connecting up to two occupiable rooms through their attached edges.
 * </p><p>
 * The IGeom representation used for display and picking is calculated when
 * queried and cached; the caches are recreated after deserialization.
 * </p>
 */
public class EgressDoor$DoorGeom implements IManipulatable, IGeom {
    private static final long   serialVersionUID          = -9101075844276383823L;
    
    public final IEgressOccupiable d_room1;
    public final IEgressOccupiable d_room2;
    /**
     * In transform the boundary points are measured as parameters along these edges, and the
     * boundary is rebuilt from them.
     */
    public final LineSeg           d_attachedEdge1;     // first attached edge
    public final LineSeg           d_attachedEdge2;     // second attached edge
    /**
     * Checked only by generateManipHandles, and copied unchanged into every instance derived from
     * this one.
     */
    public final boolean           d_allowManip;

    // Direction through the door (may be null)
    public final Vector2d          d_dirVec;

    /**
     * Not final because readObject assigns new caches; d_geom holds the display geometry and
     * d_selectableGeom the picking geometry.
     */
    private CachedValue<IGeom> d_geom           = new CachedValue<>();
    private CachedValue<IGeom> d_selectableGeom = new CachedValue<>();

    /**
     * Two points for a thin door or four for a thick one; code that handles thick doors reads
     * indexes 0 to 3 whenever the length is not 2.
     */
    public final Point3d[] d_boundary;


    public EgressDoor$DoorGeom(IEgressOccupiable r1, IEgressOccupiable r2,
            LineSeg attachedEdge1, LineSeg attachedEdge2,
            Point3d[] boundary, Vector2d dirVec, boolean allowManip) {
        d_room1         = r1;
        d_room2         = r2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_boundary      = boundary;
        d_dirVec        = dirVec;
        d_allowManip    = allowManip;
    }

    /**
     * Field initializers are not run when an object is deserialized, so the two caches are
     * assigned here before defaultReadObject reads the other fields.
     */
    private void readObject(ObjectInputStream s)
    throws ClassNotFoundException, IOException {
        d_geom           = new CachedValue<>();
        d_selectableGeom = new CachedValue<>();

        s.defaultReadObject();
    }

    /**
     * A null dir clears the direction without adjustment. A non-null dir is first passed to
     * EgressDoorDir.adjustForDoor together with a centre line of the door. The result is the same
     * instance when the adjusted direction equals the current one, and otherwise a copy that
     * differs only in direction.
     */
    public EgressDoor$DoorGeom setDirection(Vector2d dir) {
        if (dir != null) {
            Point3d[] boundary = getBoundary();
            LineSeg line;
            // A thin door uses its own segment; a thick door uses the line from the midpoint of
            // corners 0 and 3 to the midpoint of corners 1 and 2, which is halfway between sides
            // 3-0 and 1-2.
            if (boundary.length == 2)
                line = new LineSeg(boundary[0], boundary[1]);
            else
                line = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
            dir = EgressDoorDir.adjustForDoor(dir, line);
        }
        
        // Objects.equals treats two nulls as equal, so clearing an already absent direction
        // returns this.
        return Objects.equals(dir, d_dirVec) ? this
           : new EgressDoor$DoorGeom(d_room1, d_room2, d_attachedEdge1, d_attachedEdge2, d_boundary, dir, d_allowManip);
    }
    

    public boolean isValid() {
        return !(getBoundary() == null);
    }

    /**
     * @return True if this door is "thin", in other words it represents a simple
     * line segment. (And these are instances of LineSeg.)
     */
    public boolean isThin() {
        return getBoundary().length == 2;
    }

    public boolean isAxisAlignedBlock(TransformInfo ti) {
        return false;
    }

    /**
     * @see IGeom#isShell()
     */
    @Override
    public boolean isShell() {
        return true;
    }

    /**
     * @see IGeom#optimize(IPointOptimizer)
     */
    @Override
    public IGeom optimize(IPointOptimizer pointOptimizer) {
        // Each point is swapped for the optimizer's existing copy. The edges are compared by
        // identity, but the boundary is compared by value, and the original array is kept when
        // every point is equal. A new instance is made only if either edge object changed or a
        // boundary point has a different value.
        LineSeg aEdge1 = d_attachedEdge1.optimize(pointOptimizer);
        LineSeg aEdge2 = d_attachedEdge2.optimize(pointOptimizer);

        Point3d[] boundary = new Point3d[d_boundary.length];
        for ( int i=0; i < d_boundary.length; i++ )
            boundary[i] = (Point3d) pointOptimizer.getExisting(d_boundary[i]);

        boolean boundSame = Arrays.equals(boundary, d_boundary);
        if ( boundSame ) boundary = d_boundary;

        return aEdge1 == d_attachedEdge1 && aEdge2 == d_attachedEdge2 && boundSame
            ? this
            : new EgressDoor$DoorGeom(d_room1, d_room2, aEdge1, aEdge2, boundary, d_dirVec, d_allowManip);
    }

    /**
     * Primitive counts, iteration, explode and bounding boxes use the display geometry; pick, find
     * and getAll use the picking geometry.
     */
    @Override
    public int getNumPrims(int primType) {
        return getGeom(false).getNumPrims(primType);
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int minPrimType) {
        return getGeom(false).iteratePrimTypes(minPrimType);
    }

    public boolean canExplode() {
        return true;
    }

    public Collection<IGeom> explode(Collection<IGeom> results) {
        results.add(getGeom(false));
        return results;
    }

    @Override
    public AABox getBoundingBox(AABox inBox) {
        return getGeom(false).getBoundingBox(inBox);
    }

    public IDOF getDOF() {
        return IDOF.INVERTIBLE;
    }

    public IDOF getRetainingDOF() {
        return IDOF.INVERTIBLE;
    }

    @Override
    public IGeom transform(TransformInfo ti, int transformInfoID) {
        // Only the identity transform keeps the rooms; every other transform returns an instance
        // whose rooms are null.
        if ( ti.isIdentity() ) return this;

        final Matrix4d tiM = ti.getMatrix();

        LineSeg aEdge1 = new LineSeg(
            Util3D.xform(tiM, d_attachedEdge1.p1),
            Util3D.xform(tiM, d_attachedEdge1.p2) );
        LineSeg aEdge2 = new LineSeg(
            Util3D.xform(tiM, d_attachedEdge2.p1),
            Util3D.xform(tiM, d_attachedEdge2.p2) );

        // The direction is turned into 3D, transformed by the same matrix and turned back into 2D,
        // so rotations and reflections also apply to it.
        Vector2d dirVec = d_dirVec != null
            ? GeomUtil.to2d(Util3D.xform(tiM, GeomUtil.to3d(d_dirVec, false)), true)
            : null;

        // The transformed points are used only to get parameters along the transformed edges; the
        // boundary that is returned comes from StrutUtil.
        Point3d[] boundary = new Point3d[d_boundary.length];
        for ( int i=0; i < d_boundary.length; i++ )
            boundary[i] = Util3D.xform(tiM, d_boundary[i]);

        // Parameters of boundary points along the transformed attached edges
        final LineSeg t_aEdge1 = aEdge1; 
        final LineSeg t_aEdge2 = aEdge2; 
        // Each function gives the parameter t of a point along one transformed attached edge,
        // computed by Util3D.tOnLineSeg.
        ToDoubleFunction<Point3d>
            tzss_aEdge1 = p -> Util3D.tOnLineSeg(t_aEdge1.p1, t_aEdge1.p2, p),
            tzss_aEdge2 = p -> Util3D.tOnLineSeg(t_aEdge2.p1, t_aEdge2.p2, p);

        // A thin door measures both endpoints against both edges. A thick door measures corners 0
        // and 1 against edge 1 and corners 2 and 3 against edge 2, because those are the corners
        // that lie on each side.
        if ( boundary.length == 2 )
            boundary = StrutUtil.calcStrutBoundaryFull(aEdge1, aEdge2,
                tzss_aEdge1.applyAsDouble(boundary[0]), tzss_aEdge1.applyAsDouble(boundary[1]),
                tzss_aEdge2.applyAsDouble(boundary[0]), tzss_aEdge2.applyAsDouble(boundary[1]) );
        else
            boundary = StrutUtil.calcStrutBoundaryFull(aEdge1, aEdge2,
                tzss_aEdge1.applyAsDouble(boundary[0]), tzss_aEdge1.applyAsDouble(boundary[1]),
                tzss_aEdge2.applyAsDouble(boundary[2]), tzss_aEdge2.applyAsDouble(boundary[3]) );

        if ( boundary == null ) return EmptyGeom.INSTANCE;   // bail early if no boundary

        // Assure boundary has correct face and attached edges is set up to match
        if ( boundary.length > 2 ) {
            // The face normal comes from corners 0, 1 and 2. If it points against
            // EgressDoor.s_zDir (dot product below zero beyond 1e-6), as after a reflection that
            // reverses the winding, both edges and the corner order are flipped so that the door
            // faces along s_zDir again.
            Vector3d normal = Util3D.cross(Util3D.vector(boundary[0], boundary[1]), Util3D.vector(boundary[0], boundary[2]));
            normal.normalize();
            if ( theUtil.lt0(normal.dot(EgressDoor.s_zDir), 1e-6) ) {
                aEdge1 = new LineSeg(aEdge1.p2, aEdge1.p1);
                aEdge2 = new LineSeg(aEdge2.p2, aEdge2.p1);
                theUtil.reverse(boundary);
            }
        }

        return new EgressDoor$DoorGeom(null, null, aEdge1, aEdge2, boundary, dirVec, d_allowManip);
    }

    @Override
    public void pickBox(Object requestKey, IElemSource<Boolean> selSource, IIsectFilter isectFilter,
            ConvexHull hull, IBoxCollector result) throws CancelObjectPicking {
        getGeom(true).pickBox(requestKey, selSource, isectFilter, hull, result);
    }

    /**
     * @see IGeom#pickPoints(IIsectCollector, IIsectFilter, Object, IElemSource, Point3d, Vector3d, double, ITest)
     */
    @Override
    public void pickPoints(IIsectCollector sels, IIsectFilter isectFilter, Object requestKey, IElemSource<Boolean> selSource,
            Point3d pickOrigin, Vector3d pickDir, double pickRadius, ITest<AABox> boundingBoxTest) {
        getGeom(true).pickPoints(sels, isectFilter, requestKey, selSource, pickOrigin, pickDir, pickRadius, boundingBoxTest);
    }

    @Override
    public void find(ITest<AABox> primitiveTest, IResult<? super IGeom.FoundPrimitive> found) {
        getGeom(true).find(primitiveTest, found);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> addHere) {
        getGeom(true).getAll(addHere);
    }

    /**
     * Display and picking geometry are cached apart because they differ in their outline lines;
     * each cache calls getGeomUncached only when it is first read.
     */
    private IGeom getGeom(boolean forPick) {
        if ( forPick )
            return d_selectableGeom.get(() -> getGeomUncached(true));
        else
            return d_geom.get(() -> getGeomUncached(false));
    }

    private IGeom getGeomUncached(boolean forPick) {
        final Point3d[] boundary = getBoundary();
        return getGeom(boundary, forPick);
    }

    /**
     * Builds the geometry for a door boundary: a line segment for two points,
     * otherwise the door quad plus its edge lines.
     */
    public static IGeom getGeom(Point3d[] boundary, boolean forPick) {
        // A null boundary produces an error message and an empty geometry instead of an exception,
        // so rendering and picking carry on.
        if ( boundary == null ) {
            System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");
            return EmptyGeom.INSTANCE;
        }
        if ( boundary.length == 2 )
            return new LineSeg(boundary[0], boundary[1]);
        ArrayList<IGeom> geom = new ArrayList<>(3);

        // Create the door quad
        Quad qd = new Quad(boundary[0], boundary[1], boundary[2], boundary[3]);
        // A quad that stays planar within 1e-12, such as one bent by a transform, is kept as one
        // face; otherwise it is triangulated.
        if ( Util3D.areCoplanar(1.0e-12, boundary) )
            geom.add( qd );
        else
            geom.add( qd.triangulate(0) );

        // Edge lines; the pickable version gets the closed outline
        if ( !forPick ) {
            // Display draws only sides 1-2 and 3-0; picking gets the closed outline of all four
            // sides, ending back at corner 0, so that every side can be hit.
            geom.add( new LineSeg(boundary[1], boundary[2]) );
            geom.add( new LineSeg(boundary[3], boundary[0]) );
        } else {
            geom.add( new PolyLine(new Point3d[] { boundary[0], boundary[1], boundary[2], boundary[3], boundary[0] }) );
        }

        return new GeomGroup(geom);
    }

    /**
     * @return the {@link Point3d} boundary points, or null if none.  Two points
     *         describe a thin door, four points a thick one.
     */
    public Point3d[] getBoundary() {
        return d_boundary;
    }

    /**
     * Takes apart the display geometry and adds its faces and its curves to a new Model through
     * separate GeomUtil calls with different fixed arguments.
     */
    public Model asModel() {
        IGeom explodable = getGeom(false);
        Model  model     = new Model();

        for ( IFace face : (List<IFace>) (List) thunderheadeng.geometry.objs.GeomUtil.explode(explodable, new Class[] { IFace.class }) )
            GeomUtil.addFaceToModel(face, model, 0, 0.0, 0.0);

        for ( ICurve curve : (List<ICurve>) (List) thunderheadeng.geometry.objs.GeomUtil.explode(explodable, new Class[] { ICurve.class }) )
            GeomUtil.addCurveToModel(curve, model, 1, 0.0);

        return model;
    }

    /**
     * Returns null when there is no boundary and the same instance for a thin door. For a thick
     * door it swaps the two sides: corners [A,B,C,D] become [C,D,A,B], and the rooms and attached
     * edges trade places, so the old second side becomes the first.
     */
    protected EgressDoor$DoorGeom reverseDoor() {
        EgressDoor$DoorGeom doorGeom = this;
        Point3d[] oldbndry  = doorGeom.getBoundary();
        if ( oldbndry == null )
            return null;

        if ( oldbndry.length == 2 )
            return doorGeom;

        Point3d[] newbndry = new Point3d[d_boundary.length];
        newbndry[0]  = d_boundary[2];
        newbndry[1]  = d_boundary[3];
        newbndry[2]  = d_boundary[0];
        newbndry[3]  = d_boundary[1];
        return
           new EgressDoor$DoorGeom(
                doorGeom.d_room2, doorGeom.d_room1,
                doorGeom.d_attachedEdge2, doorGeom.d_attachedEdge1,
                newbndry, doorGeom.d_dirVec,
                doorGeom.d_allowManip
           );
    }

    /**
     * Adds nothing when manipulation is off. It adds a room handle and two edge-location handles
     * for side 1, and for thick doors the same three for side 2, so a thin door gets 3 handles and
     * a thick door 6.
     */
    public void generateManipHandles(Consumer<? super IHandle> addHandle) {
        if ( !d_allowManip )
            return;

        EgressDoor$DoorGeom$RoomHandle rh1 = new EgressDoor$DoorGeom$RoomHandle(this, true);
        addHandle.accept( rh1 );
        addHandle.accept( new EgressDoor$DoorGeom$EdgeLocHandle(this, this, true, true) );
        addHandle.accept( new EgressDoor$DoorGeom$EdgeLocHandle(this, this, true, false) );
        if ( !isThin() ) {
            EgressDoor$DoorGeom$RoomHandle rh2 = new EgressDoor$DoorGeom$RoomHandle(this, false);
            addHandle.accept( rh2 );
            addHandle.accept( new EgressDoor$DoorGeom$EdgeLocHandle(this, this, false, true) );
            addHandle.accept( new EgressDoor$DoorGeom$EdgeLocHandle(this, this, false, false) );
        }
    }

}
