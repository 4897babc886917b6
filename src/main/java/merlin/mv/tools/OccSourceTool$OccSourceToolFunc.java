/*
 * Routes mouse events for the occupant-source tool according to the props' state. In rectangle
 * mode, press, drag, move and release are passed to a plain two-point function, so the source is
 * drawn as a rectangle. In door or room mode only the release matters, and it picks the clicked
 * component. Other states and events are ignored.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;
import merlin.util.OccSourceProps;

import thunderheadeng.scene3d.picking.IsectInfo;

public class OccSourceTool$OccSourceToolFunc extends ANewTwoPointTool.Func<OccSourceProps> {
    
    
    /**
     * Default two-point function used for rectangle mode; it is called with the same tool, so its
     * corner handling works on the same props and snap points.
     */
    private ANewTwoPointTool.Func<OccSourceProps> funcRect = new ANewTwoPointTool.Func<>();
    
    @Override
    public Cursor getCursor(ANewTwoPointTool<OccSourceProps> t) {
        return null;
    }
    
    @Override
    public void mousePressed(ANewTwoPointTool<OccSourceProps> t, MouseEvent me) {
        // Only rectangle mode forwards the press; door and room modes act on release alone.
        switch(t.props().state) {
        case FROM_RECTANGLE:
            funcRect.mousePressed(t, me);
            break;
            
        default:
            break;
        }
    }
    
    @Override
    public void mouseReleased(ANewTwoPointTool<OccSourceProps> t, MouseEvent me) {
        switch(t.props().state) {
        case FROM_DOOR:
        case FROM_ROOM:
            select(t, me);
            break;
            
        case FROM_RECTANGLE:
            funcRect.mouseReleased(t, me);
            break;
        default:
            break;
        }
    }
    
    /**
     * Stores the first snapped object at the current point that is an egress component in the
     * props. A non-left button, an empty snap list or no matching object leaves the props
     * unchanged. If several snaps match, only the earliest in iteration order is used.
     */
    public void select(ANewTwoPointTool<OccSourceProps> t, MouseEvent me) {
        if(me.getButton() == MouseEvent.BUTTON1) {
            final Collection<IsectInfo> snaps = t.getP1().snaps;
            if(!snaps.isEmpty()) {
                for(IsectInfo info : snaps) {
                    final Object o = info.obj;
                    if(o instanceof IEgressComp) {
                        t.props().setComp((IEgressComp) o);
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public void mouseDragged(ANewTwoPointTool<OccSourceProps> t, MouseEvent me) {
        switch(t.props().state) {
        case FROM_DOOR:
            break;
        case FROM_ROOM:
            break;
            
        case FROM_RECTANGLE:
            funcRect.mouseDragged(t, me);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void mouseMoved(ANewTwoPointTool<OccSourceProps> t, MouseEvent me) {
        switch(t.props().state) {
        case FROM_DOOR:
            break;
        case FROM_ROOM:
            break;
            
        case FROM_RECTANGLE:
            funcRect.mouseMoved(t, me);
            break;
        default:
            break;
        }
    }
    
}
