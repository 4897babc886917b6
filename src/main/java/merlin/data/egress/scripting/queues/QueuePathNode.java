package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;

/**
 * A QueuePathNode is a single node in a queue path. Each node in the path has a location and a {@link IEgressOccupiable} room (the one it's directly connected to).
 * 
 */
public class QueuePathNode extends NamedMerlinObj implements IEgressObj, IQueueElement, IDirectDependent<MerlinData> {
    
    /** Used to support serialization. */
    static final long serialVersionUID= 1L;
    
    /** Property for the {@link QueuePathNode}'s location.*/
    public static final IPropertySet.Prop<Point3d> PROP_LOCATION= new IPropertySet.Prop<>("QueuePathNode.LOCATION", new Point3d());

    /** Property for the {@link QueuePathNode}'s room ref face normal.  Defaults to {@link GeomConstants#VEC3D_ZPOS}.*/
    public static final IPropertySet.Prop<Vector3d> PROP_NORMAL= new IPropertySet.Prop<>("QueuePathNode.NORMAL", GeomConstants.VEC3D_ZPOS);
    
    /** Property types for this node */
    public static final PropertyDefs<QueuePathNode> PROP_TYPES= new PropertyDefs<>(QueuePathNode.class, List.of(), NAME,
            MerlinData.VISIBILITY, PROP_LOCATION, PROP_NORMAL);

    /** Backing set of property values */
    private PropertySet d_props= new PropertySet();
    
    // *
    // *      Field Management
    // *
    //
    
    /** Whether the {@link QueuePathNode} is visible on the screen. */
    private boolean d_visible;
    
    /** The room that this node is located in. */
    @SkipDep private transient IEgressOccupiable d_room;

    // *
    // *      Construction
    // *

    /**
     * Creates a new QueuePathNode with the given location and room.
     * 
     * @param pName The name to be displayed in the domain tree and used for text output.
     * @param pLocation The 3d location of this node.
     * @param pRoom The room this node is in.
     * @param pNormal The face normal of the room this is on.
     */
    public QueuePathNode(String pName, Point3d pLocation, IEgressOccupiable pRoom, Vector3d pNormal) {
        super(pName);
        d_props.set(PROP_LOCATION, pLocation);
        d_props.set(PROP_NORMAL, pNormal);
        d_visible= true;
        // The room is only recorded here; unlike setLocation, the room is not told about this
        // node.
        d_room= pRoom;
    }

    public boolean cyclicEquals(Object pObj, HashSet<UnorderedPair<Object, Object>> pMemo) {
        if (pObj == this)
            return true;
        if (pObj == null || !pObj.getClass().equals(getClass()))
            return false;
        QueuePathNode other= (QueuePathNode) pObj;
        // Equality looks only at name and location; room, normal and visibility are ignored.
        return (Objects.equals(getName(), other.getName())) && Objects.equals(getProperty(PROP_LOCATION), other.getProperty(PROP_LOCATION));
    }
    
    @Override
    public PropertyDefs<QueuePathNode> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }
    
    // *
    // *      Location Info
    // *
    //
    
    /**
     * Returns the 3d location of this node.
     * @return The spatial location of this node.
     */
    public Point3d getLocation() {
        return getProperty(PROP_LOCATION);
    }

    /**
     * Sets the location of this node without updating topological relationships. DON'T USE THIS UNLESS YOU KNOW WHAT
     * YOU'RE DOING!
     * @param pLoc The location to set.
     */
    private void setLocation(Point3d pLoc) {
        // setProperty already raises an event when the value changes. This also raises a general
        // event on every call, even when the value is unchanged.
        setProperty(PROP_LOCATION, pLoc);
        changedEvt();
    }

    /**
     * Sets the location of this node to the given point and hooks up the {@link IEgressOccupiable} room containing
     * the given point.
     * @param pNewPt The point to set the node location to.
     */
    public void setLocationAndUpdateRoom(Point3d pNewPt) {
        if (getDomain() != null) {
            // The room search runs along a tiny vertical segment, from just above to just below
            // the point, so a point lying exactly on a floor face is still found. With no domain,
            // nothing is changed at all, not even the stored location.
            GeomUtil.FindResult res= GeomUtil.findRoom((MerlinData) getDomain(),
                    new Point3d(pNewPt.x, pNewPt.y, pNewPt.z + 0.000001),
                    new Point3d(pNewPt.x, pNewPt.y, pNewPt.z - 0.000001), 1);
            if (res != null) {
                setLocation(res.room, res.faceNormal, pNewPt);
            } else {
                // No room under the point: the node still moves, but it is detached from any room
                // and its normal falls back to +Z.
                setLocation(null, GeomConstants.VEC3D_ZPOS, pNewPt);
            }
        }
    }
    
    /**
     * Sets the location and the room of this node. NOTE: {@link #setLocationAndUpdateRoom(Point3d)} should almost always be used instead.
     * @param pNewRoom The new room to hook up to.
     * @param pNormal The new normal for the room.
     * @param pPoint The new location of the node in the room with the given normal.
     */
    public void setLocation(IEgressOccupiable pNewRoom, Vector3d pNormal, Point3d pPoint) {
        // Location and normal are stored first. Room links are rewired only when the room is a
        // different instance; the same room is left connected.
        setLocation(pPoint);
        setFaceNormal(pNormal);
        // change room
        IEgressOccupiable oldRoom= d_room;
        if (pNewRoom != oldRoom) {
            // Without a domain only the d_room reference changes; neither side's connect or
            // disconnect is called.
            if (getDomain() != null) {
                if (oldRoom != null) {
                    oldRoom.disconnectFrom(this);
                    // This clears d_room and raises a change event; d_room is then overwritten
                    // below.
                    this.disconnectFrom(oldRoom);
                }
                if (pNewRoom != null) {
                    // Only the room side is told, because this node's connectTo does nothing. This
                    // side of the link is the d_room assignment.
                    pNewRoom.connectTo(this);
                }
            }
            d_room= pNewRoom;
        }
    }
    
    /**
     * Returns the normal of the room at the location of this node.
     * @return The normal.
     */
    public Vector3d getFaceNormal() {
        return getProperty(PROP_NORMAL);
    }

    /**
     * Sets the normal of this node.
     * @param pNormal The new normal to be used.
     */
    public void setFaceNormal(Vector3d pNormal) {
        setProperty(PROP_NORMAL, pNormal);
    }

    /**
     * Returns the {@link IEgressOccupiable} room that this node is located in.
     * @return The room hosting this node.
     */
    public IEgressOccupiable getRoom() {
        return d_room;
    }

    // *
    // *      Property I/F
    // *
    //

    @Override
    public Object getProperty(final Object pType) {
        // Keys are compared by identity. NAME and VISIBILITY are not in d_props; they live in the
        // name field and d_visible.
        if (pType == NAME)
            return getName();
        if (pType == MerlinData.VISIBILITY)
            return isVisible();
        if (pType instanceof IPropertySet.Prop<?>)
            return getProperty((IPropertySet.Prop<?>) pType);
        return NOT_SUPPORTED;
    }

    /**
     * Returns the value of a built-in property.
     * @param <T> The type associated with this property.
     * @param pType The property type.
     * @return The value of the property.
     */
    public <T> T getProperty(final IPropertySet.Prop<T> pType) {
        return d_props.get(pType);
    }
    
    @Override
    public <T> void setProperty(Object pKey, T pData) {
        if (pKey == NAME)
            setName((String) pData);
        else if (pKey == MerlinData.VISIBILITY)
            setVisible((Boolean) pData);
        else if (pKey instanceof IPropertySet.Prop<?>)
            setProperty((IPropertySet.Prop<T>) pKey, pData);
    }

    /**
     * Sets the value of the property.
     * @param <T> The type of the property.
     * @param pType The property type.
     * @param pVal The property value.
     */
    public <T> void setProperty(final IPropertySet.Prop<T> pType, final T pVal) {
        // Setting an equal value is a no-op and raises no event.
        if (Objects.equals(pVal, d_props.get(pType)))
            return;
        d_props.set(pType,pVal);
        changedEvt(pType);
    }
    
    // *
    // *      IRestoreObj I/F
    // *
    //

    @Override
    public Object getRestoreObj() {
        return clone();
    }
    
    // *
    // *      IGeomHolder I/F
    // *
    //

    @Override
    public void setGeom(IGeomNode pGeom) {
        setGeom(pGeom.flatten().getLocalGeom());
    }

    /**
     * Sets this node's position from the given geometry.
     * @param pGeom The geometry to parse.
     */
    public void setGeom(IGeom pGeom) {
        // All location, normal and room changes happen between the pause and resume calls.
        pauseUpdates();
        // PathNodeGeom carries its room and normal, so no room search is needed. A plain Point
        // goes through a room search. Any other geometry is ignored.
        if (pGeom instanceof PathNodeGeom nodeGeom) {
            setLocation(nodeGeom.room, nodeGeom.normal, nodeGeom.loc);
        } else if (pGeom instanceof Point) {
            setLocationAndUpdateRoom(((Point) pGeom).loc);
        }
        resumeUpdates();
    }

    /**
     * Returns the geometry for this node.
     */
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new PathNodeGeom(getRoom(), getFaceNormal(), getLocation()));
    }
    
    // *
    // *      Restore I/F
    // *
    //

    @Override
    public QueuePathNode clone() {
        QueuePathNode result= (QueuePathNode) super.clone();
        // The property set is copied so edits to the clone don't reach this node. d_room is not
        // reassigned, so both refer to the same room.
        result.d_props= d_props.clone();
        return result;
    }

    @Override
    public void restoreFrom(Object pFrom) {
        if (!(pFrom instanceof QueuePathNode))
            return;
        QueuePathNode other= (QueuePathNode) pFrom;
        pauseUpdates();
        // The snapshot's property set is adopted directly, not copied.
        d_props= other.d_props;
        // Swapping d_props bypasses setProperty, so the change has to be announced here.
        changedEvt();
        setVisible(other.isVisible());
        // d_props already holds the snapshot's location and normal, so those sets raise no events.
        // The call still rewires the room links.
        setLocation(other.getRoom(), other.getFaceNormal(), other.getLocation());
        resumeUpdates();
    }

    // *
    // *      IDisplayable I/F
    // *
    //
    
    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps pProps) {
        IGeomNode displayGeom= getGeom();
        PropsBuilder displayProps= new PropsBuilder();
        displayProps.add(new IPrimProps.Vertex(Color.BLACK, 12.0));
        return new DisplayGeom(displayGeom, displayProps);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean pVisible) {
        if (isVisible() != pVisible) {
            d_visible= pVisible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    // *
    // *      IEgressObj I/F
    // *
    //

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] {IEgressOccupiable.class};
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // A node has at most one connection: its room.
        return (d_room == null) ? Collections.emptyList() : Arrays.asList(d_room);
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> pType) {
        // There is an open spot only while no room is attached, whatever type is asked about.
        return (d_room == null);
    }

    @Override
    public void disconnectFrom(IEgressObj pChild) {
        // Only a disconnect from the current room clears it; any other object is ignored.
        if (pChild == d_room) {
            d_room= null;
            changedEvt();
        }
    }

    @Override
    public void connectTo(IEgressObj pChild) {
        // connecting done via setLocation()
        if (pChild instanceof IEgressOccupiable) {
        }
    }
    
    @Override
    public void writeTopology(ObjectOutputStream pStream) throws IOException {
        pStream.writeObject(d_room);
    }

    @Override
    public void readTopology(ObjectInputStream pStream) throws IOException, ClassNotFoundException {
        // d_room is transient, so it travels through this topology stream. It is assigned
        // directly, with no connect calls on the room.
        d_room= (IEgressOccupiable) pStream.readObject();
    }

    @Override
    public boolean updateTopo() {
        GeomUtil.FindResult res= GeomUtil.findRoom((MerlinData) getDomain(),
                new Point3d(getLocation().x, getLocation().y, getLocation().z + 0.000001),
                new Point3d(getLocation().x, getLocation().y, getLocation().z - 0.000001), 1);
        if (res != null) {
            // The node is moved to the hit point res.p, not left at its old location. If no room
            // is found, the node is left unchanged, unlike setLocationAndUpdateRoom. This always
            // returns true.
            setLocation(res.room, res.faceNormal, res.p);
            changedEvt();
        }
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj pPrev, Point3d pStart) {
        // For path search the node is a single point, so its own location is returned whatever the
        // arguments.
        return getLocation();
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj pEnd) {
        return getLocation();
    }

    // *
    // *      Dependency Framework
    // *
    //

    private static final DepCallback<MerlinData, QueuePathNode,IEgressOccupiable,IEgressOccupiable> ROOM_CALLBACK= Dependencies.newDependencyContainedBy(IEgressOccupiable.class);


    @Override
    public void takeDepSnapshot(DepList<MerlinData> pList) {
        // The dependency on the room is recorded again at every snapshot, so it follows room
        // changes.
        pList.add(this, getRoom(), ROOM_CALLBACK);
    }

}
