/*
 * Turns a click in the 3D view into a picked point for a listener. The listener chooses the snap
 * mode and filter. On left release the picker reports the snapped point, or, when nothing snapped,
 * the point where the pick ray meets the active floor's working plane. Any other button, or
 * cancel, tells the listener to stop picking. Without a listener the picker snaps nothing and
 * ignores releases.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class PointPicker extends AToolFunction<CursorTool> {
    /** Tool argument that hands the picker its listener (the tool passes it to setListener). */
    public static final String ARG_POINT_PICK_LISTENER = "Listener";

    private final MerlinData d_data;
    /**
     * Set after construction through setListener; while null, snapping is off and releases do
     * nothing.
     */
    private IPointPickListener d_listener;
    
    public PointPicker(final MerlinData d_data, final Component c) {
        this.d_data = d_data;
    }
    
    public void setListener(final IPointPickListener l) {
        d_listener = l;
    }
    
    @Override
    public Cursor getCursor(final CursorTool t) {
        return null;
    }
    
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(final CursorTool t) {
        return d_listener != null ? d_listener.getSnapInfo(t) : new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
    }
    
    @Override
    public boolean showDragGuides(final CursorTool tool) {
        return false;
    }
    
    @Override
    public void mouseMoved(final CursorTool t, final MouseEvent me) {
    }
    
    @Override
    public void mouseDragged(final CursorTool t, final MouseEvent me) {
    }
    
    @Override
    public void mousePressed(final CursorTool t, final MouseEvent me) {
    }
    
    @Override
    public void mouseReleased(final CursorTool t, final MouseEvent me) {
        // Without a P0 snap point or a listener, a release is not treated as a pick.
        if((t.getP0() == null) || (d_listener == null)) {
            return;
        }
        // A right or middle release ends the picking session instead of picking.
        if(me.getButton() != MouseEvent.BUTTON1) {
            d_listener.stopPicking();
            return;
        }
        
        if(t.getP1().snaps.isEmpty()) {
            // nothing snapped: pick on the active floor's working plane if allowed
            if(d_listener.allowPickFromFloorZ()) {
                final Floor activeFloor = d_data.floors.getActive();
                if(activeFloor == null) {
                    return;
                }
                // The working z is read in length units and used as the plane with normal +Z and
                // offset -z. A working z of 3.0 gives the plane (0,0,1,-3), so any hit point has z
                // = 3.0.
                final double z = activeFloor.getWorkingZ().get(Geometry.LENGTH_UNIT);
                final CursorTool.Ray r = t.getPickRay();
                final Point3d matchPoint = Inter3D.rayPlaneIntersection(r.begin, r.dir, new Plane3d(0.0, 0.0,
                        1.0, -z), 1e-09);
                // When the ray does not meet the plane, nothing is reported.
                if(matchPoint != null) {
                    // No object was hit, so the object argument is null.
                    d_listener.pointPicked(null, MerlinUtil.getUPoint3D(matchPoint));
                }
            }
        } else {
            d_listener.pointSnapped(t.getP1());
        }
    }
    
    public void cancel() {
        if(d_listener != null) {
            d_listener.stopPicking();
        }
    }
    
    @Override
    public String getStatusMessage(final CursorTool t) {
        String message;
        SnapInfo si = t.getP1();
        // Prefers P1's constrained snap and falls back to P0 when P1 is missing or unconstrained.
        // If neither is constrained, the base status message is shown.
        if((si == null) || si.constrained.isEmpty()) {
            si = t.getP0();
        }
        if((si != null) && !si.constrained.isEmpty()) {
            // Pick Location
            message = String.format(Intl.intl("Pick Location: %s"), t.toString(si.getFinalSnapLocation()));
        } else {
            message = super.getStatusMessage(t);
        }
        return message;
    }
}
