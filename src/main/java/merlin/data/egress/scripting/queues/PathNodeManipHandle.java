/*
 * Lets a path node be dragged: each modify call finds the room under the point and replaces the
 * held geometry with a new PathNodeGeom carrying that room and face normal, so getGeom and end
 * return the last point where a room was found.
 */
package merlin.data.egress.scripting.queues;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

class PathNodeManipHandle implements IHandle {
    
    /** The geometry for this handle. */
    private PathNodeGeom geom;

    public PathNodeManipHandle(PathNodeGeom pGeom) {
        geom= pGeom;
    }

    /**
     *  Any {@link PathNodeManipHandle} is interchangeable.
     */
    @Override
    public boolean equals(Object pOther) {
        // Equality ignores the held geometry, so handles on different nodes compare equal.
        return pOther == this || pOther instanceof PathNodeManipHandle;
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(geom);
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d pStartPos) {
        return null;
    }

    @Override
    public void begin(Point3d pAt, ISnapConstraint pConstraint) {
    }

    @Override
    public Object modify(Point3d pPt) throws ManipException {
        GeomUtil.FindResult res= GeomUtil.findRoom(MerlinApp.getApp().getData(), pPt, 0);
        if (res != null) {
            geom= new PathNodeGeom(res.room, res.faceNormal, pPt);
            return geom;
        }
        // With no room at the point, geom keeps its previous value, so a failed drag step leaves
        // the last valid placement.
        throw new ManipException();
    }

    @Override
    public Object end() {
        return geom;
    }
}
