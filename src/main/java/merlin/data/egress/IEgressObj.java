/*
 * Contract for egress elements that link to one another. Each element reports which types it may
 * connect to, its current connections and whether it has room for another of a given type, and it
 * can connect to or disconnect from another element. Its links are written and read through object
 * streams by their own pair of methods, and it supplies points used when an A* search passes
 * between two elements.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.util.theUtil;

public abstract interface IEgressObj extends ICompElement, IRestorable, IMerlinGeomSrc
{
    public Class<? extends IEgressObj>[] getTopoTypes();
    
    public Collection<? extends IEgressObj> getConnections();
    
    /**
     * Narrows getConnections() to elements of the given class by passing both to theUtil.filter,
     * so callers get a typed collection without casting.
     */
    public default <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> cls)
    {
        return theUtil.filter(getConnections(), cls);
    }
    
    public boolean hasOpenSpots(Class<? extends IEgressObj> cls);
    
    public abstract void disconnectFrom(IEgressObj cls);
    
    public abstract void connectTo(IEgressObj cls);

    public void writeTopology(ObjectOutputStream os) throws IOException;
    
    public void readTopology(ObjectInputStream is) throws IOException, ClassNotFoundException;
    
    public boolean updateTopo();

    @Override
    public void restoreFrom(Object old);
    
    public Point3d astarProject(IEgressObj other, Point3d current);

    public Point3d astarGetSharedPt(IEgressObj other);
    
}
