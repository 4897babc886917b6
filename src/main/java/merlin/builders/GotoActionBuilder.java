/*
 * Collects the destination for a goto behavior action and builds the matching IBehaviorAction from
 * it. A single Type value selects which destination fields apply. Each set...Dest method switches
 * to its type and stores its value, and the fields of other types are kept. Switching back
 * therefore brings their old values back until reset() clears the set and floor destinations.
 * isValid, create, getName and mustBeLast all branch on the current type. getName and mustBeLast
 * build a fresh action on each call.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;

/** GUI helper for building a goto action */
public class GotoActionBuilder extends ABehaviorActionBuilder {
    public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
    public static final Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";

    /**
     * Only the fields that belong to this type are read by isValid() and create(). The fields of
     * the other types keep their values.
     */
    private Type d_type;

    /** Destination values for each possibility.
     */
    private IEgressOccupiable d_room;
    private Vector3d d_roomNormal;
    private UnitPoint3D d_loc;
    private UnitDouble d_arriveRad;
    private Set<Elevator> d_elevators;
    private Floor d_targetFloor;
    private Set<IEgressOccupiable> d_rooms;
    /**
     * Fixed at construction. It decides whether an empty room set is still valid, and it is passed
     * to GotoRooms unchanged.
     */
    private final Predicate<? super IEgressOccupiable> d_roomsFilter;
    private Set<OccTarget> d_occTargets;
    private Set<EgressDoor> d_exits;
    private Set<IGotoQueueDestination> d_queues;

    public GotoActionBuilder(MerlinData data, Type type) {
        // The default filter accepts every occupiable.
        this(data, type, Predicates.alwaysTrue());
    }

    public GotoActionBuilder(MerlinData data, Type type, Predicate<? super IEgressOccupiable> roomsFilter) {
        super(data);

        d_type = type;
        d_room = null;
        // Waypoint defaults are the +Z normal, the origin and a 1.5 m arrive radius. Every set
        // destination starts as an immutable empty set, and the floor starts as null.
        d_roomNormal = GeomConstants.VEC3D_ZPOS;
        d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
        d_arriveRad = new UnitDouble(1.5, SI.METER);
        d_elevators = Collections.emptySet();
        d_targetFloor = null;
        d_rooms = Collections.emptySet();
        d_occTargets = Collections.emptySet();
        d_roomsFilter = roomsFilter;
        d_exits = Collections.emptySet();
        d_queues = Collections.emptySet();
     }

    /** Change the type of destination being made */
    public void setType(Type newType) {
        // Setting the current type again returns before locking, so no events fire.
        if (newType == d_type) { return; }

        if (! lock()) { return; }
        d_type = newType;
        // The destination event and the validity event are both fired between pause() and
        // resume(), inside the lock.
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /** Change to using an Elevator dest and set the dest */
    public void setElevatorDest(Set<Elevator> ee) {
        // The set is compared with equals(), so a different set with the same contents counts as
        // no change. The same set under a different type still switches the type and fires events.
        if (d_type == Type.ELEVATORS && ee.equals(d_elevators)) {
            return;
        }

        if (! lock()) { return; }
        d_type = Type.ELEVATORS;
        d_elevators = ee;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /** Change to using an Elevator dest and set the target floor */
    public void setFloorDest(Floor floor) {
        // The floor is compared by identity, unlike the sets. This method and setElevatorDest both
        // select ELEVATORS, and each leaves the other's value in place.
        if (d_type == Type.ELEVATORS && d_targetFloor == floor) {
            return;
        }

        if (! lock()) { return; }
        d_type = Type.ELEVATORS;
        d_targetFloor = floor;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /** Change to using a queue dest and set the dest */
    public void setQueueDest(Set<IGotoQueueDestination> queues) {
        if (d_type == Type.QUEUES && queues.equals(d_queues)) {
            return;
        }

        if (! lock()) { return; }
        d_type = Type.QUEUES;
        d_queues = queues;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public Predicate<? super IEgressOccupiable> getRoomsFilter() {
        return d_roomsFilter;
    }

    /** Change to using a Room dest and set the dest */
    public void setRoomsDest(Set<IEgressOccupiable> rr) {
        if (d_type == Type.ROOMS && rr.equals(d_rooms)) {
            return;
        }

        if (! lock()) { return; }
        d_type = Type.ROOMS;
        d_rooms = rr;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public void setOccTargetsDest(Set<OccTarget> occTargets) {
        if (d_type == Type.OCC_TARGETS && occTargets.equals(d_occTargets)) {
            return;
        }

        if (! lock()) { return; }
        d_type = Type.OCC_TARGETS;
        d_occTargets = occTargets;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public void setExitsDest(Set<EgressDoor> exits) {
        if (d_type == Type.EXITS && exits.equals(d_exits)) {
            return;
        }
        
        if (! lock()) { return; }
        d_type = Type.EXITS;
        d_exits = exits;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /** Change to using a waypoint dest and set the dest */
    public void setWaypointDest(IEgressOccupiable er, Vector3d normal, UnitPoint3D loc) {
        // The call is skipped only when the type, the room identity, the location and the normal
        // all match. A change in any one of them switches to WAYPOINT and fires both events.
        if (d_type == Type.WAYPOINT && d_room == er
                && d_loc.equals(loc) && d_roomNormal.equals(normal)) {
            // No change  
            return;
        }

        if (! lock()) { return; }
        d_type = Type.WAYPOINT;
        d_room = er;
        d_loc = loc;
        d_roomNormal = normal;

        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /** Get the cur dest type */
    public Type getType() { return d_type; }
    /** Get the cur elevator dest, empty if none */
    public Set<Elevator> getElevators() { return d_elevators; }
    /** Get the cur (single) floor dest, null if none */
    public Floor getTargetFloor() { return d_targetFloor; }
    /** Get the cur room dest, empty if none */
    public Set<IEgressOccupiable> getRooms() { return d_rooms; }
    /** Get the cur occ target list, empty if none */
    public Set<OccTarget> getOccTargets() { return d_occTargets; }
    /** Get the cur exit dest, empty if none */
    public Set<EgressDoor> getExits() { return d_exits; }

    /** Get the point for the cur waypoint dest */
    public UnitPoint3D getDestLoc() { return d_loc; }
    /** Get the normal for the cur waypoint dest */
    public Vector3d getRoomNormal() { return d_roomNormal; }
    /** Get the room for the cur waypoint dest, null if none */
    public IEgressOccupiable getRoom() { return d_room; }

    /** Get the cur queue dest info, empty if none */
    public Set<IGotoQueueDestination> getQueues() { return d_queues; }

    /** Change the waypoint arrive radius */
    public void setArriveRadius(UnitDouble rad) {
        // There is no equality short-cut here, so the event fires on every successful lock.
        // VALIDITY is not fired because isValid() never reads the radius.
        if (! lock()) { return; }
        d_arriveRad = rad;
        firePropChanged(ARRIVE_RADIUS_CHANGED);
        release();
    }
    /** Get the waypoint arrive radius */
    public UnitDouble getArriveRadius() { return d_arriveRad; }

    @Override
    public boolean isValid() {
        // ELEVATORS, EXITS and OCC_TARGETS are valid even with empty sets and a null floor. ROOMS
        // needs at least one room unless GotoRooms.getAnyAllowed accepts the filter. QUEUES needs
        // at least one queue, and WAYPOINT needs a room.
        switch (d_type) {
            case WAYPOINT:
                return d_room != null;
            case ELEVATORS:
                return true;
            case ROOMS:
                return GotoRooms.getAnyAllowed(d_roomsFilter) || ! d_rooms.isEmpty();
            case EXITS:
                return true;
            case QUEUES:
                return ! d_queues.isEmpty();
            case OCC_TARGETS:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean validate(Component parent) {
        // The only side effect is an information dialog for OCC_TARGETS when the preference is on.
        // The method always returns true, so it never blocks creation.
        switch (d_type) {
            case OCC_TARGETS: {
                if ((Boolean) MerlinPrefs.get(MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG)) {
                    guiCheckBox cb = new guiCheckBox(Intl.intl("Do not show this message again"));
                    guiPanel pan = new guiPanel();
                    GridBagHelper h = new GridBagHelper(pan);
                    h.addRow(new Object[] { "<html>"
                                + Intl.intl("Occupants will hold a reservation for their chosen target until the next<br><b>Abandon Occ Targets</b> action.") });
                    h.addRow(new Object[] { cb, 0 });
                    h.finalizeRows();
                    JOptionPane.showMessageDialog(guiUtil.getWindow(parent), pan, Intl.intl("Target Reservations"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // The checkbox is read after the modal dialog closes. Ticking it stores false,
                    // which stops the dialog from showing on later validations.
                    if (cb.isSelected()) {
                        MerlinPrefs.set(MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG, false);
                    }
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    protected IBehaviorAction create(MerlinData d) {
        // The waypoint location is converted to Geometry.LENGTH_UNIT here. The arrive radius is
        // used only by this branch.
        switch (d_type) {
            case WAYPOINT:
                return new GotoWaypoint(null, d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal,
                        d_arriveRad);
            case ELEVATORS:
                return new GotoElevators(d_elevators, d_targetFloor);
            case ROOMS:
                return new GotoRooms(d_roomsFilter, d_rooms);
            case EXITS:
                return new GotoExits(d_exits);
            case QUEUES:
                return new GotoQueue(d_queues);
            case OCC_TARGETS:
                // The target filter is always-true and does not use d_roomsFilter. The distance
                // and priority preferences are copied from this builder's own properties onto the
                // new action.
                GotoOccTarget gt = new GotoOccTarget(Predicates.alwaysTrue(), d_occTargets);
                gt.set(GotoOccTarget.PROP_DIST_PREF, get(GotoOccTarget.PROP_DIST_PREF));
                gt.set(GotoOccTarget.PROP_PRIORITY_PREF, get(GotoOccTarget.PROP_PRIORITY_PREF));
                return gt;
            default:
                // The assert only fails when assertions are enabled; otherwise null is returned
                // for an unknown type.
                assert false;
                return null;
        }
    }

    @Override
    public void reset() {
        // This clears the set and floor destinations but leaves the type, the waypoint room,
        // location and normal, and the arrive radius as they are. No change events are fired.
        d_rooms = Collections.emptySet();
        d_occTargets = Collections.emptySet();
        d_elevators = Collections.emptySet();
        d_targetFloor = null;
        d_exits = Collections.emptySet();
        d_queues = Collections.emptySet();
    }

    @Override
    protected String getName(MerlinData d) {
        // A full action is built only to read its name, so the name always matches the current
        // type and destination.
        return create(d).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData d) {
        return create(d).mustBeLast();
    }


    /** The type of goal that the builder is making */
    public enum Type {
        WAYPOINT,
        ELEVATORS,
        ROOMS,
        EXITS,
        QUEUES,
        OCC_TARGETS,
    }
}
