package merlin.data.egress.scripting.queues;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.Point;

/**
 * A Point that also carries the node's room and normal, so setGeom can restore all three without a
 * new room search.
 */
class PathNodeGeom extends Point  {
    
    /** Used to support serialization. */
    private static final long serialVersionUID= 7808890574273286294L;

    /** Room this is located in. */
    public final IEgressOccupiable room;
    
    /** Normal of the room this is located on. */
    public final Vector3d normal;
    
    public PathNodeGeom(IEgressOccupiable pRoom, Vector3d pNormal, Point3d pLoc) {
        super(pLoc);
        room= pRoom;
        normal= pNormal;
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> pHandles) {
        // Exactly one handle is made, for dragging the node.
        pHandles.accept(new PathNodeManipHandle(this));
    }


}
