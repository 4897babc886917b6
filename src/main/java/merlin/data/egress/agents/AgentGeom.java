/*
 * Lightweight scene geometry for one agent: a point location, a half-width radius, a heading and
 * the room filter used to re-check placement. Its bounding box is the vehicle polygon posed at the
 * location and heading, or else a cube of side twice the radius. Transforming it moves the point,
 * turns the heading by the matrix's rotation and re-snaps the pose through the application data's
 * location search. The result is always a new instance, never this one changed. Editing happens
 * through one location handle and one orientation handle, and each builds replacement instances
 * the same way.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;

public class AgentGeom implements IManipulatable,IGeom {
    private static final long serialVersionUID = -5824877637848085033L;

    /**
     * Fields are package-visible so the handles and EgressAgent.setGeom can read the pose
     * directly; all are final, so every edit produces a new AgentGeom.
     */
    final OccLocation location;
    final double radius; final Predicate<IEgressOccupiable> roomFilter;
    final OccProfile.OccShape shape;
    final double angle;
    final boolean includeAttachedPositions;

    public AgentGeom(OccProfile.OccShape shape, OccLocation loc, double radius, double angle, Predicate<IEgressOccupiable>rmFilt, boolean includeAttachedPositions) {
        this.shape=shape;
        location = loc;
        this.radius = radius;
        this.angle=angle;
        roomFilter = rmFilt;
        this.includeAttachedPositions=includeAttachedPositions;
    }

    @Override public IGeom optimize(IPointOptimizer pointOpt) { return this; }
    @Override public AABox getBoundingBox(AABox box) {
        Point3d pt = location.point;
        AABox aBox = null;
        switch (shape.type) {
        case POLYGON:
            // With attached positions included the outer outline is used, otherwise only the body
            // outline; both are posed at the point and heading.
            Point3d[]pts = includeAttachedPositions ? shape.vehicleShape.getOuterPoints(pt,this.angle) : shape.vehicleShape.getBodyPoints(pt,this.angle);
            aBox = new AABox(pts);
            break;
        // Any non-polygon type is bounded by a cube: radius 0.25 at (1,2,0) gives corners
        // (0.75,1.75,-0.25) and (1.25,2.25,0.25).
        default://cylinder
            Point3d pt1=new Point3d(pt.x-radius,pt.y-radius,pt.z-radius),
            pt2 = new Point3d(pt.x+radius,pt.y+radius,pt.z+radius);
            aBox = new AABox(pt1,pt2);
            break;
        }
        // The caller's box is grown to include this geometry and then returned, so boxes of
        // several objects can be collected in one instance.
        box.add(aBox); return box;
    }
    @Override public IDOF getDOF() {
        return IDOF.INVERTIBLE;
    }
    @Override public IDOF getRetainingDOF() {
        return IDOF.INVERTIBLE;
    }
    @Override public IGeom transform(TransformInfo xform,int flags) {
        // The identity transform returns this instance and skips the location search.
        if (xform.isIdentity()) return this;
        Matrix4d mat = xform.getMatrix();
        Point3d pt = Util3D.xform(mat,location.point);
        // Heading is carried as a unit +X vector turned by the current angle about +Z.
        // Transforming it as a vector leaves out the matrix's translation, and its angle from +X
        // in the XY plane is taken in [0, 2π). For example, heading π/2 under a 90° turn about Z
        // becomes (-1,0,0), which is π.
        Vector3d dir = new Vector3d(1,0,0);
        Inter.rotateTuple2D(dir, this.angle, GeomConstants.VEC3D_ZPOS);
        mat.transform(dir);
        double ang = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS, new Vector3d(dir.x,dir.y,0), GeomConstants.VEC3D_ZPOS);
        // The moved point is re-snapped with diameter twice the radius and the same room filter,
        // so the new location reflects whatever room the search finds there.
        OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(shape,
                pt, new UnitDouble(radius*2d,Geometry.LENGTH_UNIT), ang, 0, roomFilter);
        return new AgentGeom(shape, loc,radius,ang,roomFilter,includeAttachedPositions);
    }
    @Override public boolean isAxisAlignedBlock(TransformInfo xform) { return false; }
    @Override public boolean isShell() {
        return false;
    }
    @Override public int getNumPrims(int flags) {
        return 0;//no prims
    }
    @Override public Iterator<Byte> iteratePrimTypes(int flags) {
        return Collections.emptyIterator();
    }
    @Override public boolean canExplode() {
        return false;
    }
    @Override public Collection<IGeom> explode(Collection<IGeom> col) {
        return col;
    }
    @Override
    public void pickPoints(IIsectCollector G$isects,IIsectFilter filt,Object node,IElemSource<Boolean> geomFilt,Point3d G$loc,Vector3d G$dir,double rad,ITest<AABox>G$boxFilt) {

    }
    @Override
    public void pickBox(Object node,IElemSource<Boolean> geomFilt,IIsectFilter filt,ConvexHull G$box,IBoxCollector G$isects) throws CancelObjectPicking {

    }
    @Override public void find(ITest<AABox>test,IResult<? super IGeom.FoundPrimitive> res) {
        //not yet implemented
    }
    @Override
    public void getAll(IResult<? super IPrimitive> res) {
        //not yet implemented
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle>res) {
        // Location handle first, then orientation handle, and both start from this instance.
        res.accept(new LocHandle(this));
        res.accept(new OrientHandle(this));
    }
}
