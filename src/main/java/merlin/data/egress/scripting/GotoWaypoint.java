/*
 * Models a behavior action that sends an occupant to a fixed 3D point, which counts as reached
 * within an arrival radius, and ties that point to at most one occupiable room and the room's face
 * normal. Name, visibility, location and radius are read and written through getProperty and
 * setProperty, which dispatch to the typed getters and setters. Those setters fire change events,
 * and location changes also raise a topology event. updateTopo snaps the point onto a room found
 * by a short vertical probe, while setGeom and the room-aware setLocation relink the room.
 * getDestination wraps the waypoint in a Destination that compares by value and reports an error
 * when an agent is not connected to it.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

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
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Implements IDirectDependent so that takeDepSnapshot can register the linked room as a
 * dependency.
 */
public class GotoWaypoint extends NamedMerlinObj implements IEgressObj, IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;

    /**
     * Defaults to the origin with an empty label and description, and the static block below marks
     * it as a wrapper property.
     */
    public static final DisplayProp<Point3d> PROP_LOC = DisplayProps.build("WaypointGoal.LOC", Point3d.class,
            new Point3d(), "", "").attrToProp();

    /**
     * Defaults to 1.5 metres and is marked as supported in scenarios.
     */
    public static final DisplayProp<UnitDouble> PROP_ARRIVE_RADIUS = DisplayProps.build("WaypointGoal.ARRIVE_RADIUS", new UnitDouble(1.5, SI.METER), Intl.intl("Arrival Radius"), "", 0)
            .attrMarkScenarioSupported().attrToProp();

    /**
     * Lists exactly the four keys that getProperty and setProperty handle.
     */
    public static final PropertyDefs<GotoWaypoint> PROP_TYPES = new PropertyDefs<>(
            GotoWaypoint.class, List.of(),
            MerlinData.VISIBILITY, NamedMerlinObj.NAME, PROP_LOC, PROP_ARRIVE_RADIUS);
    private boolean d_visible = true;

    /** the positional location that the person will try to travel to */
    Point3d d_location;

    /** the radius that defines "close enough" to the waypoint location */
    UnitDouble d_arriveRadius;

    // location is "attached" to some room
    @SkipDep transient
    IEgressOccupiable d_room;
    /**
     * Face normal of the room surface the point was snapped to. disconnectFrom resets it to +Z,
     * and Destination equality compares it. The transient room above is serialized separately
     * through writeTopology and readTopology.
     */
    Vector3d d_normal;
    private static final Color BASE_COLOR = Color.RED;

    static {
        PROP_TYPES.markWrapperProps(PROP_LOC);
    }
    
    /**
     * Stores the given references as they are and makes no connect calls, so the room link is not
     * mirrored on the room side.
     */
    public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d normal, UnitDouble radius) {
        super(name);
        d_location = loc;
        d_room = room;
        d_normal = normal;
        d_arriveRadius = radius;
    }

    /**
     * All three flags are false: the action may be followed by others, does not end the behavior,
     * and is not completed instantly.
     */
    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    @Override
    public String getSetName() {
        // the explicitly set name without any fallback, null if none was set;
        // getName() generates a name from the location instead
        return super.getName();
    }

    /**
     * Falls back to a generated name when none was set. For example, a location of (2.04, 3.0,
     * 0.0) becomes "Goto (2.0, 3.0, 0.0)" followed by the display unit's text, after conversion to
     * that unit.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name==null) {
            name = String.format(Intl.intl("Goto %s"), format(d_location));
        }
        return name;
    }

    /**
     * Converts each coordinate from the model length unit to the display unit returned by supplier
     * 0 and prints it to one decimal place.
     */
    private static String format(Point3d loc) {
        Unit unit = Geometry.LENGTH_UNIT;
        Unit dunit = (Unit) MerlinUtil.getDisplayUnitSupplier(0).apply(Geometry.LENGTH_UNIT);
        return String.format("(%.1f, %.1f, %.1f) %s",
                UnitDouble.convert(loc.x, unit, dunit),
                UnitDouble.convert(loc.y, unit, dunit),
                UnitDouble.convert(loc.z, unit, dunit),
                dunit.toString()); 
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    /**
     * Fires the VISIBILITY event only when the value actually changes.
     */
    @Override
    public void setVisible(boolean v) {
        if (d_visible != v) {
            d_visible = v;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    /**
     * Path search treats the waypoint as a single point: both A* hooks return the stored location
     * regardless of the target or the current position.
     */
    @Override
    public Point3d astarProject(IEgressObj target, Point3d cur) {
        return d_location;
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj target) {
        return d_location;
    }

    /**
     * The action may only be placed inside a Behavior.
     */
    public boolean accept(
            MerlinData data, Composite<?> parent) {
        return parent instanceof Behavior;
    }
    
    /**
     * Writes the room here because the field is transient and is skipped by default serialization.
     * readTopology must read it back in the same position.
     */
    @Override
    public void writeTopology(ObjectOutputStream out) throws IOException {
        out.writeObject(d_room);
    }

    @Override
    public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_room = (IEgressOccupiable) in.readObject();
    }

    @Override
    public void connectTo(IEgressObj obj) {
        if (obj instanceof IEgressOccupiable) {
        }
    }

    /**
     * Acts only when the object given is the linked room. It clears the link, resets the normal to
     * +Z and fires a change event.
     */
    @Override
    public void disconnectFrom(IEgressObj obj) {
        if (obj==d_room) {
            d_room = null;
            d_normal = GeomConstants.VEC3D_ZPOS;
            changedEvt();
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class };
    }

    /**
     * Holds zero or one element, matching hasOpenSpots, which allows one room.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return d_room==null ? Collections.EMPTY_LIST : Arrays.asList(d_room);
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // a waypoint connects to at most one room
        return d_room==null; 
    }

    /**
     * Probes a segment from 1e-6 above the point to 1e-6 below it. If a room is found, the room,
     * normal and snapped point replace the current ones. Otherwise the state is left unchanged.
     * The method always returns true.
     */
    @Override
    public boolean updateTopo() {
        // snap to wherever the point is now
        FindResult findRoom = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(d_location.x, d_location.y, d_location.z+1.0e-6), new Point3d(d_location.x, d_location.y, d_location.z-1.0e-6), 1);
        if (findRoom!=null) {
            d_room = findRoom.room;
            d_normal = findRoom.faceNormal;
            d_location = findRoom.p;
            changedEvt();
        }
        return true;
    }
    
    /**
     * Creates a new Destination on each call, which is why Destination compares by value rather
     * than by identity.
     */
    @Override
    public IDestination getDestination() {
        return new Destination(this);
    }
    
    public static class Destination implements IDestination {
        final GotoWaypoint waypoint;
        public Destination(GotoWaypoint wp) {
            waypoint = wp;
        }
        
        @Override
        public boolean equals(Object o) {
            // Reads the waypoint's fields at the moment of comparison, so equality follows later
            // edits. The room is compared with Objects.equals because it may be null.
            return o==this || (o instanceof Destination && ((Destination)o).getWaypoint().d_location.equals(waypoint.d_location) && ((Destination)o).getWaypoint().d_arriveRadius.equals(waypoint.d_arriveRadius) && ((Destination)o).getWaypoint().d_normal.equals(waypoint.d_normal) && Objects.equals(((Destination)o).getWaypoint().d_room, waypoint.d_room));
        }
        
        @Override
        public int hashCode() {
            // Uses the same four fields as equals. Because + binds tighter than ^, the constant is
            // XORed with the sum of the four hashes.
            return 0xFA9832F ^ waypoint.d_location.hashCode()+waypoint.d_arriveRadius.hashCode()+waypoint.d_normal.hashCode()+Objects.hashCode(waypoint.d_room);
        }

        protected GotoWaypoint getWaypoint() {
            return waypoint;
        }
        
        /**
         * Returns null when the agent is connected to the waypoint. Otherwise it returns an object
         * that builds a CRITICAL SimError naming the object and the waypoint, suggesting that
         * either one be moved or that their rooms be connected.
         */
        @Override
        public IUnreachable getUnreachable(IEgressComp agent) {
            if (MerlinUtil.isConnected(agent, waypoint)) {
                return null;
            } else {
                return new IUnreachable() {
                    @Override
                    public SimError getError(IMerlinObj obj) {
                        String objName = MerlinUtil.getName(obj);
                        return new SimError(SimError.Level.CRITICAL,
                                String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), objName),
                                String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), objName),
                                obj, waypoint);
                    }
                };
            }
        }
        
        @Override
        public Collection<? extends IEgressComp> getExitComponents() {
            return waypoint.d_room==null ? Collections.EMPTY_LIST : Arrays.asList(waypoint.d_room);
        }
    }

    /**
     * The clone serves as the snapshot that restoreFrom later copies back.
     */
    @Override
    public Object getRestoreObj() {
        return clone();
    }

    /**
     * Ignores anything that is not a GotoWaypoint. The name is copied through getName, so a
     * generated name becomes an explicitly set name. The room is not copied. The events are raised
     * between pauseUpdates and resumeUpdates, which must stay paired.
     */
    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof GotoWaypoint)) return;
        GotoWaypoint other = (GotoWaypoint) obj;
        
        pauseUpdates();
        super.setName(other.getName());
        
        d_arriveRadius = other.d_arriveRadius;
        d_location = other.d_location;
        d_normal = other.d_normal;
        d_visible = other.d_visible;
        
        changedEvt(MerlinData.TOPOLOGY);
        changedEvt();
        resumeUpdates();
    }

    @Override
    public PropertyDefs<GotoWaypoint> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }

    /**
     * Matches keys by identity and returns NOT_SUPPORTED for any other key.
     */
    @Override
    public Object getProperty(Object key) {
        if (key==NamedMerlinObj.NAME) {
            return getName();
        } else if (key==MerlinData.VISIBILITY) {
            return isVisible();
        } else if (key==PROP_LOC) {
            return getLocation();
        } else if (key==PROP_ARRIVE_RADIUS) {
            return getArriveRadius();
        }
        return ICompElement.NOT_SUPPORTED;
    }

    /**
     * Ignores unknown keys. A value of the wrong type throws a ClassCastException.
     */
    @Override
    public <T> void setProperty(Object key, T value) {
        if (key==NamedMerlinObj.NAME) {
            setName((String)value);
        }
        if (key==MerlinData.VISIBILITY) {
            setVisible((Boolean)value);
        }
        if (key==PROP_LOC) {
            setLocation((Point3d)value);
        }
        if (key==PROP_ARRIVE_RADIUS) {
            setArriveRadius((UnitDouble)value);
        }
    }

    public Point3d getLocation() {
        return d_location;
    }
    /**
     * Changes only the point: the room and normal are kept until updateTopo or setGeom relinks
     * them. The TOPOLOGY event signals that the room link may now be stale.
     */
    public void setLocation(Point3d loc) {
        if (!d_location.equals(loc)) {
            pauseUpdates();
            d_location = loc;
            changedEvt(MerlinData.TOPOLOGY);
            changedEvt();
            resumeUpdates();
        }
    }
    /**
     * Relinks only when the room differs and the object is already in a domain.
     * this.disconnectFrom clears d_room and resets the normal, so the new values are assigned
     * afterwards. A change event always fires, even when nothing differs.
     */
    protected void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
        d_location = loc;
        if (room != d_room) {
            if (getDomain()!=null) {
                /*
                 * we're already in the model. re-connect as appropriate. otherwise,
                 * just update the room field directly
                 */
                if (d_room!=null) {
                    d_room.disconnectFrom(this);
                    this.disconnectFrom(d_room);
                }
                if (room!=null) {
                    room.connectTo(this);
                }
            }
            d_room = room;
        }
        // set after the unlink above, which resets the normal to +Z
        d_normal = normal;
        changedEvt();
    }
    public IEgressOccupiable getRoom() {
        return d_room;
    }
    
    public Vector3d getRoomNorm() {
        return d_normal;
    }
    
    public UnitDouble getArriveRadius() {
        return d_arriveRadius;
    }
    public void setArriveRadius(UnitDouble radius) {
        if (!d_arriveRadius.equals(radius)) {
            d_arriveRadius = radius;
            changedEvt();
        }
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getWaypointGeom());
    }

    /**
     * Passes the radius as a plain number in the model length unit.
     */
    public IGeom getWaypointGeom() {
        return new RoomLocationGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
    }

    @Override
    public void setGeom(IGeomNode node) {
        setGeom(node.flatten().getLocalGeom());
    }
    
    /**
     * A RoomLocationGeometry updates the radius, room, normal and point inside a single pause. A
     * plain Point moves only the location, through the public setter that raises a topology event.
     * Any other geometry is ignored.
     */
    public void setGeom(IGeom geom) {
        if (geom instanceof RoomLocationGeometry) {
            RoomLocationGeometry shape = (RoomLocationGeometry) geom;
            
            pauseUpdates();

            // update our properties
            setArriveRadius(new UnitDouble(shape.radius, Geometry.LENGTH_UNIT));
            setLocation(shape.room, shape.normal, shape.location);

            resumeUpdates();
        } else if (geom instanceof Point) {
            Point pt = (Point) geom;
            setLocation(pt.loc);
        }
    }

    /**
     * Draws black edges of width 2, red faces and black vertices of size 8.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();
        PropsBuilder builder = new PropsBuilder();
        builder.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        builder.add(new IPrimProps.Face(BASE_COLOR, null, 0));
        builder.add(new IPrimProps.Vertex(Color.BLACK, 8.0));
        return new DisplayGeom(geom, builder);
    }
    
    private int surrogateHashCode() {
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(getLocation());
        hash = 31 * hash + theUtil.hashCode(getArriveRadius());
        hash = 31 * hash + theUtil.hashCode(isVisible());
        return hash;
    }
    /**
     * Requires the exact same class. It compares the explicitly set name, location and radius, and
     * ignores visibility, room and normal.
     */
    public boolean surrogateEquals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            GotoWaypoint other = (GotoWaypoint) obj;
            return Objects.equals(getSetName(), other.getSetName()) &&
                    getLocation().equals(other.getLocation()) &&
                    getArriveRadius().equals(other.getArriveRadius());
        }
    }

    /**
     * Registers the current room through ROOM_CALLBACK, which is built by Dependencies for
     * occupiable containers.
     */
    public void takeDepSnapshot(DepList<MerlinData> deps) {
        deps.add(this, d_room, ROOM_CALLBACK);
    }
    private static final DepCallback<MerlinData, GotoWaypoint, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK =
            Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
}
