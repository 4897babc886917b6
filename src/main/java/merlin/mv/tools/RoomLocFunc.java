/*
 * Places a point-like element on a room surface through callbacks. Moving and pressing report the
 * snapped room, face normal and point to setLoc, and a left release calls createIfValid once a
 * room point has been set. When a plane getter and a drag callback are given, a left-button drag
 * past tolerance after a point is set switches snapping to that plane and passes the dragged point
 * to updateDrag, for example to set an orientation. A right release cancels the tool.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.QuadConsumer;

/**
 * A tool that lets the user select a room at either a point on a room
 * or to provide an explicit z position to allow onPlane elements like
 * targets and sources to be placed at a specified level on the plane
 * without having to select a room right on that level.
 * 
 *
 */
public class RoomLocFunc<T extends CursorTool> extends AToolFunction<T> {
    /**
     * Set when a location on an occupiable surface is reported, and cleared only after a create
     * call; it gates both creation on release and drag-setting.
     */
    private boolean d_p0Set = false;
    private final Function<T, Plane3d> d_getP0Plane;
    private final QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> d_setLoc;
    private final BiConsumer<T, Component> d_createIfValid;
    private final BiConsumer<T, Point3d> d_updateDrag;
    
    /**
     * Short form without drag mode: both drag callbacks are null, so isDragModeEnabled is false
     * and dragging keeps updating the location.
     */
    public RoomLocFunc(final QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> setLoc, final BiConsumer<T, Component> createIfValid) {
        this(setLoc, null, null, createIfValid);
    }
    
    public RoomLocFunc(final QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> setLoc, final Function<T, Plane3d> getP0Plane, final BiConsumer<T, Point3d> updateDrag, final BiConsumer<T, Component> createIfValid) {
        d_getP0Plane = getP0Plane;
        d_setLoc = setLoc;
        d_createIfValid = createIfValid;
        d_updateDrag = updateDrag;
    }
    
    
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(final T t) {
        return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
    }
    
    
    @Override
    public Cursor getCursor(final T t) {
        return null;
    }
    
    private boolean isDragModeEnabled(final T t) {
        return (d_getP0Plane != null) && (d_updateDrag != null);
    }
    
    /**
     * Drag-setting starts only after a room point exists and a left-button drag has passed the
     * tolerance; before that, snapping stays on rooms.
     */
    private boolean isSettingMeta(final T t) {
        return isDragModeEnabled( t ) && d_p0Set && t.isDragging(MouseEvent.BUTTON1) && t.dragAboveTolerance(0);
    }
    
    
    @Override
    public ISnapConstraint getSnapConstraint(final T t) {
        if(!isSettingMeta(t)) {
            // Outside drag-setting, snapping targets rooms. During drag-setting, snapping is held
            // to the plane from d_getP0Plane, so the drag point lies in that plane.
            return new RoomSnapConstraint(MerlinApp.getAppData(), null);
        } else {
            final Plane3d plane = d_getP0Plane.apply(t);
            return new PlanarConstraint(plane);
        }
    }
    
    private void updateLocation(final T t) {
        final IsectInfo ii = t.getP1().getFinalSnap();
        if(ii != null) {
            assert ii.obj instanceof IEgressOccupiable;
            // The assert fires only when assertions are enabled. The instanceof check still guards
            // the cast, and a hit without a face normal falls through to the fallback.
            if((ii.obj instanceof IEgressOccupiable) && (ii.getFaceNormal != null)) {
                d_setLoc.accept(t, (IEgressOccupiable) ii.obj, ii.getFaceNormal.get(), ii.isectPoint);
                d_p0Set = true;
                return;
            }
        }
        // Fallback for positions off a room: no room, a +Z normal and the reference snap point.
        // d_p0Set keeps its previous value.
        d_setLoc.accept(t, null, GeomConstants.VEC3D_ZPOS, t.getP1().referenceSnap);
    }



    @Override
    public void mouseMoved(final T t, final MouseEvent me) {
        updateLocation(t);
    }

    @Override
    public void mousePressed(final T t, final MouseEvent me) {
        if(me.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        
        updateLocation(t);
        
    }

    @Override
    public void mouseReleased(final T t, final MouseEvent me) {
        if(me.getButton() == MouseEvent.BUTTON3) {
            t.cancel();
        } else if(d_p0Set && (me.getButton() == MouseEvent.BUTTON1)) {
            d_createIfValid.accept(t, me.getComponent());
            // Cleared after each create attempt, whether or not createIfValid created anything, so
            // the next placement needs a fresh room point.
            d_p0Set = false;
        }

    }

    @Override
    public void mouseDragged(final T t, final MouseEvent me) {
        // With drag mode enabled, a drag below the threshold leaves the location where it was
        // pressed; without drag mode, dragging moves it the way mouseMoved does.
        if(!isSettingMeta(t)) {
            if(!isDragModeEnabled(t)) {
                updateLocation(t);
            }
        } else {
            // A null final snap location skips the drag update.
            final Point3d drag = t.getP1().getFinalSnapLocation();
            if(drag != null) {
                d_updateDrag.accept(t, drag);
            }
        }
    }
};
