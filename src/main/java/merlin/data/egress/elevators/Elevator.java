/*
 * Models one elevator as a composite of ElevatorRoom members, one room per served level, plus
 * per-room door timing, a discharge room, an initial room and a priority order. That state is held
 * by room identity, but the property interface reads and writes it by Floor, and
 * ElevatorUtil.getFloor resolves each room to its floor in the current domain. Every setter fires
 * changedEvt; bulk operations wrap their setters in pauseUpdates/resumeUpdates. Wall geometry is
 * not stored but rebuilt from the rooms' edges on each getGeom call. Serialization writes the deep
 * IEgressObj members' topology after the default fields, and reading must consume it in the same
 * member order.
 */
package merlin.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc, IDirectDependent<MerlinData>, ISurrogate {
	static final long serialVersionUID = 2273482934324398172L;

	/**
	 * Call distance as a standalone constant; the PROP_CALL_DISTANCE default repeats the same 0.5
	 * m value.
	 */
	public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST = new UnitDouble(0.5,SI.METER);
	/**
	 * Used with the close time by getDefaultLevelData, so each newly added room gets 3.5 s to
	 * open, 3.5 s to close and zero delay.
	 */
	public static final UnitDouble DEFAULT_OPEN_DOOR_TIME = new UnitDouble(3.5,SI.SECOND);
	public static final UnitDouble DEFAULT_CLOSE_DOOR_TIME = new UnitDouble(3.5,SI.SECOND);
	
	/**
	 * Elevator discharge room (a {@link ElevatorRoom}).
	 */
	public static final Object PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM";
	/**
	 * No discharge floor is stored. getProperty derives it from the discharge room, and
	 * setProperty maps the floor back to a member room through getFloorLevelMap.
	 */
	public static final DisplayProp<Floor> PROP_DISCHARGE_FLOOR =
			DisplayProps.build("Elevator.DISCHARGE_FLOOR", Floor.class, null, Intl.intl("Discharge Floor"), "")
				.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * The 5 s default matches the value the constructor assigns to d_openDelay.
	 */
	public static final DisplayProp<UnitDouble> PROP_OPEN_DELAY =
			DisplayProps.build("Elevator.OPEN_DELAY", new UnitDouble(5, SI.SECOND),
							Intl.intl("Open Delay"), Intl.intl("The minimum time an elevator door stays open on a pickup floor."), 1)
				.attrMarkScenarioSupported().attrToProp();
	
	public static final DisplayProp<UnitDouble> PROP_CLOSE_DELAY =
			DisplayProps.build("Elevator.CLOSE_DELAY", new UnitDouble(5, SI.SECOND),
							Intl.intl("Close Delay"), Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."), 1)
				.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * A plain key with no DisplayProp. getProperty answers it from getFloorLevelMap, and
	 * setProperty has no branch for it, so writes fall through to the superclass.
	 */
	public static final Object PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";
	/**
	 * A null or empty list is shown as the top-down label. Otherwise floor names are joined, e.g.
	 * [L1, L3] gives "L1, L3".
	 */
	public static final DisplayProp<List<Floor>> PROP_FLOOR_PRIORITY =
			DisplayProps.buildGeneric("Elevator.FLOOR_PRIORITY", List.class, DisplayProps.emptyList(Floor.class),
							Intl.intl("Floor Priority"), "")
				.attrMarkScenarioSupported().attrFormatValue((Function<List<Floor>,String>)p -> p == null || p.isEmpty() ?
						Intl.intl("[top-down]") : p.stream().map(Floor::getName).collect(Collectors.joining(", "))).attrToProp();
	
	/**
	 * Each entry is formatted with the floor name, its delay and the sum of open and close time,
	 * and entries are joined with "; ". For example, a default room gives a delay of 0 s and an
	 * open+close time of 3.5 + 3.5 = 7 s.
	 */
	public static final DisplayProp<Map<Floor, LevelData>> PROP_LEVEL_DATA =
			DisplayProps.buildGeneric("Elevator.LEVEL_DATA", Map.class, DisplayProps.emptyMap(Floor.class, LevelData.class),
							Intl.intl("Level Data"), "")
				.attrMarkScenarioSupported().attrFormatValue((Function<Map,String>) m ->
						((Map<Floor,LevelData>) m).entrySet().stream()
							.map(ent -> String.format(Intl.intl("%1$s Delay: %2$s Open+Close Time: %3$s"),
										ent.getKey().getName(),
										Global.format(ent.getValue().delay),
										Global.format(ent.getValue().openTime.add(ent.getValue().closeTime))))
							.collect(Collectors.joining("; "))
					).attrToProp();
	
	/**
	 * The number of people who can be on this elevator.
	 */
	public static final DisplayProp<UnitDouble> PROP_NOMINAL_LOAD =
			DisplayProps.build("Elevator.NOMINAL_LOAD", new UnitDouble(17, SIUS.unit(9)),
							Intl.intl("Nominal Load"), Intl.intl("The approximate number of people in a full load."), 9)
				.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * The HTML-wrapped description lets the property editor render the line break.
	 */
	public static final DisplayProp<Boolean> PROP_DOUBLE_DECK =
			DisplayProps.build("Elevator.DOUBLE_DECK", false, Intl.intl("Double-Deck"), String.format(
					"<html>" +
					Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.") +
					"</html>")
				).attrMarkScenarioSupported().attrToProp();
	
	/**
	 * The constructor does not assign d_callDistance, so getCallDistance returns null until
	 * setCallDistance or restoreFrom sets it.
	 */
	public static final DisplayProp<UnitDouble> PROP_CALL_DISTANCE =
			DisplayProps.build("Elevator.CALL_DISTANCE", new UnitDouble(0.5, SI.METER),
							Intl.intl("Call Distance"), 
							Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."), 0)
				.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * Like the discharge floor, this is resolved to and from d_initRoom instead of being stored.
	 */
	public static final DisplayProp<Floor> PROP_INIT_FLOOR =
			DisplayProps.build("Elevator.INIT_FLOOR", Floor.class, null, Intl.intl("Initial Floor"), "")
				.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * Shown by the type's name; new elevators take their type from the constructor argument, not
	 * from this default.
	 */
	public static final DisplayProp<ElevatorType> PROP_TYPE = 
			DisplayProps.build("Elevator.TYPE", ElevatorType.class, ElevatorType.EVAC, Intl.intl("Type"), "")
				.attrMarkScenarioSupported().attrFormatValue((Function<ElevatorType,String>)ElevatorType::getName).attrToProp();
	
	public static final DisplayProp<IElevatorTimingModel> PROP_TIMING_MODEL = 
			DisplayProps.build("Elevator.TIMING_MODEL", IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL, Intl.intl("Timing Model"), "")
				.attrMarkScenarioSupported().attrFormatValue((Function<IElevatorTimingModel,String>)Object::toString).attrToProp();
	
	/**
	 * This key set drives getPropTypes(1), surrogateEquals and the dependency snapshot. A new
	 * property must be added here and also handled in both getProperty and setProperty.
	 */
	public static final PropertyDefs<Elevator> LOCAL_PROPS =
			new PropertyDefs<Elevator>(Elevator.class, GeomComposite.PROP_TYPES,
					PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY, PROP_CLOSE_DELAY, PROP_SERVABLE_FLOORS,
					PROP_LEVEL_DATA, PROP_FLOOR_PRIORITY, PROP_NOMINAL_LOAD, PROP_DOUBLE_DECK, PROP_CALL_DISTANCE,
					PROP_INIT_FLOOR, PROP_TYPE, PROP_TIMING_MODEL, MerlinData.TAGS);
	
	/**
	 * Used for getPropTypes calls without flag 1; it adds the ENABLED key to the local keys.
	 */
	private static final Set<Object> ALL_PROPS = Sets.appendLHS(LOCAL_PROPS.props(), MerlinData.ENABLED);

	static {
		// Runs once at class load so tag changes are tracked for these property definitions.
		TagsUtil.registerTagsDependency(LOCAL_PROPS);
	}
	
	/**
	 * Records dependencies through the local property definitions, not through the fields
	 * directly.
	 */
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		LOCAL_PROPS.takeDepSnapshot(this, deps);
	}
	
	/**
	 * Identity-keyed map from member room to its level timing. setLevelData admits only current
	 * members, add seeds a default entry, and remove drops the entry.
	 */
	@SkipDep private Map<ElevatorRoom, LevelData> d_roomLevelData;
	/**
	 * Either null or a current member; setDischargeRoom rejects other rooms, and remove picks a
	 * replacement.
	 */
	@SkipDep private ElevatorRoom d_dischargeRoom;
	/**
	 * Never null: the shared immutable empty list stands in for no priority. A non-empty value is
	 * the caller's list stored as is, so code that edits it must copy it first.
	 */
	@SkipDep private List<ElevatorRoom> d_levelPriority;
	private IElevatorTimingModel d_timingModel;
	private UnitDouble d_openDelay, d_closeDelay;
	private UnitDouble d_nominalLoad;
	private boolean d_doubleDeck;
	private UnitDouble d_callDistance;
	/**
	 * Either null or a current member, kept that way by setInitRoom and remove.
	 */
	@SkipDep private ElevatorRoom d_initRoom;
	private ElevatorType d_type;
	private Set<Tag> d_tags;
	
	/**
	 * Discharge and initial rooms stay null until the first room is added, and the nominal load
	 * stays null until set.
	 */
	public Elevator(String name, ElevatorType type) {
		super(name);
		
		d_type = type;
		d_timingModel = IElevatorTimingModel.DEF_MODEL;
		d_roomLevelData = new LinkedIdentityHashMap<>();
		d_openDelay = new UnitDouble(5,SI.SECOND);
		d_closeDelay = new UnitDouble(5,SI.SECOND);
		d_levelPriority = Collections.emptyList();
		d_tags = new LinkedIdentityHashSet<>();
		
		d_nominalLoad = null;
		d_doubleDeck = false;
	}
	
	/**
	 * Limits accepted members to top-level rooms; see CompFilter.
	 */
	@Override
	public Predicate<ICompElement> getFilter() {
		return CompFilter.INSTANCE;
	}
	
	/**
	 * Adds this elevator's room-keyed state to the snapshot built by the superclass. Level data
	 * entries are put into the snapshot's map, while the priority list and tag set are shared by
	 * reference.
	 */
	@Override
	public Elevator getRestoreObj() {
		Elevator obj = (Elevator)super.getRestoreObj();
		obj.d_roomLevelData.putAll(d_roomLevelData);
		obj.d_levelPriority = d_levelPriority;
		obj.d_dischargeRoom = d_dischargeRoom;
		obj.d_initRoom = d_initRoom;
		obj.d_tags = d_tags;
		return obj;
	}
	
	/**
	 * Room references are reset so the copy does not point at this elevator's rooms.
	 * setNominalLoad gives the copy its own UnitDouble instance, while setTags assigns the same
	 * set reference.
	 */
	@Override
	public Elevator clone() {
		Elevator newElev = (Elevator)super.clone();
		newElev.d_roomLevelData = new LinkedIdentityHashMap<>();
		newElev.d_levelPriority = Collections.emptyList();
		newElev.d_dischargeRoom = null;
		newElev.d_initRoom = null;
		newElev.setNominalLoad(d_nominalLoad);
		newElev.setTags(d_tags);
		return newElev;
	}
	
	/**
	 * Anything that is not an Elevator is ignored. Updates are paused so the many setter events
	 * collapse into one.
	 */
	@Override
	public void restoreFrom(Object o) {
		if (! (o instanceof Elevator)) {
			return;
		}
		
		Elevator obj = (Elevator)o;
		pauseUpdates();
		// setDischargeRoom and setInitRoom accept only current members, so membership is restored
		// before they run.
		super.restoreFrom(o);
		
		setDischargeRoom(obj.d_dischargeRoom);
		setInitRoom(obj.d_initRoom);
		setDoorDelays(obj.d_openDelay, obj.d_closeDelay);
		// The list is assigned directly, bypassing setLevelPriority, so it is shared with the
		// source object.
		d_levelPriority = obj.d_levelPriority;
		d_roomLevelData.clear();
		d_roomLevelData.putAll(obj.d_roomLevelData);
		setNominalLoad(obj.d_nominalLoad);
		setDoubleDeck(obj.isDoubleDeck());
		setCallDistance(obj.getCallDistance());
		setInitRoom(obj.getInitRoom());
		setType(obj.getType());
		setTimingModel(obj.getTimingModel());
		setTags(obj.getTags());
		
		// Forces an event even when setters with equality checks, such as setTimingModel and
		// setTags, returned early.
		changedEvt();
		resumeUpdates();
	}
	
	// <editor-fold defaultstate="collapsed" desc="Serialization">
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Each deep IEgressObj member writes its topology after the default fields; readObject
		// reads them back in getDeepMembers order, so both sides must see the same member order.
		out.defaultWriteObject();
		Collection<IEgressObj> activatables = getDeepMembers(IEgressObj.class);
		for (IEgressObj activatable : activatables) {
			activatable.writeTopology(out);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Collection<IEgressObj> activatables = getDeepMembers(IEgressObj.class);
		for (IEgressObj activatable : activatables) {
			activatable.readTopology(in);
		}
		// Guarantees a non-null tag set when the stream supplied none.
		if (d_tags == null) d_tags = new LinkedIdentityHashSet<>();
	}
	// </editor-fold>
	
	@Override
	public void add(ICompElement o) {
		// Non-room elements are silently dropped.
		if (! (o instanceof ElevatorRoom)) {
			return;
		}
		
		ElevatorRoom room = (ElevatorRoom)o;
		pauseUpdates();
		// Must precede setLevelData, which ignores rooms that are not yet members.
		super.add(o);
		
		// Keeps existing timing when a room is re-added.
		if (! d_roomLevelData.containsKey(o)) {
			setLevelData(room, getDefaultLevelData(room));
		}
		
		// The first room added becomes the discharge room.
		if (d_dischargeRoom == null) {
			setDischargeRoom((ElevatorRoom)o);
		}
		resumeUpdates();
	}
	
	@Override
	public boolean remove(ICompElement o) {
		pauseUpdates();
		// Cleanup of the room-keyed state runs only if the superclass actually removed the
		// element.
		boolean b = super.remove(o);
		
		if (b) {
			// A removed discharge room is replaced by the first remaining member, or by null when
			// none is left; the initial room is handled the same way below.
			if (o == d_dischargeRoom) {
				if (! isEmpty()) {
					setDischargeRoom((ElevatorRoom)getMembers().iterator().next());
				} else {
					setDischargeRoom(null);
				}
			}
			
			if (o == d_initRoom) {
				if (! isEmpty()) {
					setInitRoom((ElevatorRoom)getMembers().iterator().next());
				} else {
					setInitRoom(null);
				}
			}
			
			d_roomLevelData.remove(o);
			changedEvt();
			// Copies before removing because the stored list may be the immutable empty list or a
			// list owned by a caller.
			if (d_levelPriority.contains(o)) {
				d_levelPriority = new ArrayList<>(d_levelPriority);
				d_levelPriority.remove(o);
			}
		}
		
		resumeUpdates();
		return b;
	}
	
	@Override
	public void clear() {
		d_roomLevelData.clear();
		d_dischargeRoom = null;
		d_initRoom = null;
		d_levelPriority = Collections.emptyList();
		super.clear();
	}
	
	public ElevatorRoom getDischargeRoom() {
		return d_dischargeRoom;
	}
	
	/**
	 * Returns false and leaves the state unchanged for a room that is not a member; null is
	 * accepted and clears the discharge room.
	 */
	public boolean setDischargeRoom(ElevatorRoom room) {
		if (room == null || contains(room)) {
			d_dischargeRoom = room;
			changedEvt();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when no member room sits on the floor.
	 */
	public boolean setDischargeFloor(Floor floor) {
		ElevatorRoom newDischargeRoom = getFloorLevelMap().get(floor);
		if (newDischargeRoom == null) {
			return false;
		}
		return setDischargeRoom(newDischargeRoom);
	}
	
	public Floor getDischargeFloor() {
		return getConnectedFloor(getDischargeRoom());
	}
	
	/**
	 * Returns null without a domain, since floors belong to the domain.
	 */
	public Floor getConnectedFloor(ElevatorRoom room) {
		if (getDomain() == null) return null;
		return ElevatorUtil.getFloor(getDomain(), room);
	}
	
	/**
	 * Builds a fresh map on each call. If two rooms resolve to the same floor, the later one in
	 * getDeepMembers order wins, and rooms with no floor are left out.
	 */
	public Map<Floor,ElevatorRoom> getFloorLevelMap() {
		Map<Floor,ElevatorRoom> levels = new LinkedIdentityHashMap<>();
		for (ElevatorRoom room : getDeepMembers(ElevatorRoom.class)) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), room);
			if (floor != null) {
				levels.put(floor, room);
			}
		}
		return levels;
	}
	
	/**
	 * Floors without a room are dropped. For example, [F2, F9, F1] with no room on F9 becomes
	 * [room on F2, room on F1], and an empty result is stored as the empty list.
	 */
	public void setFloorPriority(List<Floor> floors) {
		Map<Floor,ElevatorRoom> floorMap = getFloorLevelMap();
		ArrayList<ElevatorRoom> room_priority = new ArrayList<>(floors.size());
		for (Floor floor : floors) {
			ElevatorRoom room = floorMap.get(floor);
			if (room != null) {
				room_priority.add(room);
			}
		}
		room_priority.trimToSize();
		setLevelPriority(room_priority);
	}
	
	/**
	 * Rooms that no longer resolve to a floor are skipped, so the result can be shorter than the
	 * stored priority.
	 */
	public List<Floor> getFloorPriority() {
		List<Floor> floors = new ArrayList<>(d_levelPriority.size());
		for (ElevatorRoom room : d_levelPriority) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), room);
			if (floor != null) {
				floors.add(floor);
			}
		}
		return floors;
	}
	
	/**
	 * Recomputed on each call as the key set of a fresh floor map.
	 */
	public Collection<Floor> getServableFloors() {
		return getFloorLevelMap().keySet();
	}
	
	/**
	 * A read-only view over the stored list, not a copy.
	 */
	public List<ElevatorRoom> getLevelPriority() {
		return Collections.unmodifiableList(d_levelPriority);
	}
	
	/**
	 * Sets the elevator's level priority.
	 * For simplicity, this method does not verify that the specified {@code levels}
	 * is a subset of the rooms of this elevator. It is up to the user to ensure that.
	 * @param levels 
	 */
	public void setLevelPriority(List<ElevatorRoom> levels) {
		// Stores the caller's list itself, without copying or checking membership.
		d_levelPriority = levels.isEmpty() ? Collections.emptyList() : levels;
		changedEvt();
	}
	
	/**
	 * Both values are set together; setProperty passes the current other delay when only one
	 * changes.
	 */
	public void setDoorDelays(UnitDouble openDelay, UnitDouble closeDelay) {
		d_openDelay = openDelay;
		d_closeDelay = closeDelay;
		changedEvt();
	}
	
	public UnitDouble getOpenDelay() {
		return d_openDelay;
	}
	
	public UnitDouble getCloseDelay() {
		return d_closeDelay;
	}
	
	/**
	 * baseLoad = 3.062 × size^-1.21, clamped at zero, then scaled by ebf's value in SIUS.unit(4).
	 * For example, size 2 gives 3.062 × 0.4323 ≈ 1.324, so an ebf of 10 yields about 13.24.
	 */
	public static double getNominalLoad(UnitDouble ebf, double size) {
		final double baseLoad = Math.max(0, 3.062*Math.pow(size, -1.21));
		return Math.max(0,ebf.getValue(SIUS.unit(4)) * baseLoad);
	}
	
	public static double getSizeFactorFromLoad(UnitDouble load, double size) {
		return 0;
	}
	
	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}
	
	/**
	 * Stores its own UnitDouble with the same value and unit; null clears the load.
	 */
	public void setNominalLoad(UnitDouble load) {
		d_nominalLoad = load == null ? null : new UnitDouble(load.getValueNoUnit(),load.getUnit());
		changedEvt();
	}
	
	public void setDoubleDeck(boolean doubleDeck) {
		d_doubleDeck = doubleDeck;
		changedEvt();
	}
	
	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}
	
	public ElevatorRoom getInitRoom() {
		return d_initRoom;
	}
	
	/**
	 * A non-member room is silently ignored, with no event and no return flag, unlike
	 * setDischargeRoom.
	 */
	public void setInitRoom(ElevatorRoom room) {
		if (room == null || contains(room)) {
			d_initRoom = room;
			changedEvt();
		}
	}
	
	public Floor getInitFloor() {
		return (getInitRoom() != null) ? getConnectedFloor(getInitRoom()) : null;
	}
	
	/**
	 * Leaves the initial room unchanged when no member room is on the floor.
	 */
	public void setInitFloor(Floor floor) {
		ElevatorRoom newInitRoom = getFloorLevelMap().get(floor);
		if (newInitRoom == null) {
			return;
		}
		setInitRoom(newInitRoom);
	}
	
	public ElevatorType getType() {
		return d_type;
	}
	
	public void setType(ElevatorType type) {
		d_type = type;
		changedEvt();
	}
	
	public IElevatorTimingModel getTimingModel() {
		return d_timingModel;
	}
	
	/**
	 * An equal model produces no change event.
	 */
	public void setTimingModel(IElevatorTimingModel timingModel) {
		if (d_timingModel.equals(timingModel)) {
			return;
		}
		d_timingModel = timingModel;
		changedEvt();
	}
	
	public UnitDouble getCallDistance() {
		return d_callDistance;
	}
	
	/**
	 * Takes a distance despite the parameter name, and stores its own copy; null clears it.
	 */
	public void setCallDistance(UnitDouble load) {
		d_callDistance = load == null ? null : new UnitDouble(load.getValueNoUnit(),load.getUnit());
		changedEvt();
	}
	
	/**
	 * The room argument does not affect the result: every room gets 3.5 s open, 3.5 s close and
	 * zero delay.
	 */
	public LevelData getDefaultLevelData(ElevatorRoom room) {
		return new LevelData(DEFAULT_OPEN_DOOR_TIME, DEFAULT_CLOSE_DOOR_TIME, new UnitDouble(0,SI.SECOND));
	}
	
	/**
	 * Non-member rooms are ignored with no event; null data removes the room's entry.
	 */
	public void setLevelData(ElevatorRoom room, LevelData data) {
		if (! contains(room)) return;
		if (data != null) {
			d_roomLevelData.put(room, data);
		} else {
			d_roomLevelData.remove(room);
		}
		changedEvt();
	}
	
	public LevelData getLevelData(ElevatorRoom room) {
		return d_roomLevelData.get(room);
	}
	
	/**
	 * A fresh map keyed by floor; entries whose room has no floor are dropped.
	 */
	public Map<Floor,LevelData> getFloorLevelData() {
		Map<Floor,LevelData> data = new LinkedIdentityHashMap<>(d_roomLevelData.size());
		for (Map.Entry<ElevatorRoom,LevelData> ent : d_roomLevelData.entrySet()) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), ent.getKey());
			if (floor != null) {
				data.put(floor, ent.getValue());
			}
		}
		return data;
	}
	
	/**
	 * Returns the live internal map, so changes made through it bypass changedEvt.
	 */
	public Map<ElevatorRoom,LevelData> getRoomLevelData() {
		return d_roomLevelData;
	}
	
	/**
	 * Floors without a member room are skipped, null values remove entries, and rooms absent from
	 * the map keep their data.
	 */
	public void setLevelData(Map<Floor,LevelData> roomData) {
		pauseUpdates();
		Map<Floor,ElevatorRoom> floorMap = getFloorLevelMap();
		for (Map.Entry<Floor,LevelData> ent : roomData.entrySet()) {
			ElevatorRoom room = floorMap.get(ent.getKey());
			if (room != null) {
				setLevelData(room, ent.getValue());
			}
		}
		resumeUpdates();
	}
	
	/**
	 * An equal set produces no event; the caller's set is stored by reference.
	 */
	public void setTags(Set<Tag> tags) {
		if (Objects.equals(d_tags, tags)) return;
		d_tags = tags;
		changedEvt();
	}
	
	public Set<Tag> getTags() {
		return d_tags;
	}
	
	@Override
	public PropertyDefs<Elevator> getAllLocalProperties() {
		return LOCAL_PROPS;
	}

	/**
	 * When MerlinUtil.test reports flag 1, only the local keys are returned; otherwise ENABLED is
	 * included.
	 */
	@Override
	public Set<Object> getPropTypes(int flags) {
		return MerlinUtil.test(flags, 1) ? LOCAL_PROPS.props() : ALL_PROPS;
	}

	/**
	 * Keys are matched by identity, so callers must pass these constants.
	 */
	@Override
	public Object getProperty(Object prop) {
		if (prop == PROP_DISCHARGE_ROOM) {
			return getDischargeRoom();
		} else if (prop == PROP_DISCHARGE_FLOOR) {
			return getDischargeFloor();
		} else if (prop == PROP_OPEN_DELAY) {
			return getOpenDelay();
		} else if (prop == PROP_CLOSE_DELAY) {
			return getCloseDelay();
		} else if (prop == PROP_SERVABLE_FLOORS) {
			return getServableFloors();
		} else if (prop == PROP_FLOOR_PRIORITY) {
			return getFloorPriority();
		} else if (prop == PROP_LEVEL_DATA) {
			return getFloorLevelData();
		} else if (prop == PROP_NOMINAL_LOAD) {
			return getNominalLoad();
		} else if (prop == PROP_DOUBLE_DECK) {
			return isDoubleDeck();
		} else if (prop == PROP_CALL_DISTANCE) {
			return getCallDistance();
		} else if (prop == PROP_INIT_FLOOR) {
			return getInitFloor();
		} else if (prop == PROP_TYPE) {
			return getType();
		} else if (prop == PROP_TIMING_MODEL) {
			return getTimingModel();
		} else if (prop == MerlinData.TAGS) {
			return getTags();
		}
		return super.getProperty(prop);
	}
	
	@Override
	public <T> void setProperty(Object key, T value) {
		if (key == PROP_DISCHARGE_ROOM) {
			setDischargeRoom((ElevatorRoom)value);
		} else if (key == PROP_DISCHARGE_FLOOR) {
			setDischargeFloor((Floor)value);
		} else if (key == PROP_OPEN_DELAY) {
			setDoorDelays((UnitDouble)value, d_closeDelay);
		} else if (key == PROP_CLOSE_DELAY) {
			setDoorDelays(d_openDelay, (UnitDouble)value);
		} else if (key == PROP_FLOOR_PRIORITY) {
			setFloorPriority((List<Floor>)value);
		} else if (key == PROP_LEVEL_DATA) {
			setLevelData((Map<Floor,LevelData>)value);
		} else if (key == PROP_NOMINAL_LOAD) {
			setNominalLoad((UnitDouble)value);
		} else if (key == PROP_DOUBLE_DECK) {
			setDoubleDeck((Boolean)value);
		} else if (key == PROP_CALL_DISTANCE) {
			setCallDistance((UnitDouble)value);
		} else if (key == PROP_INIT_FLOOR) {
			setInitFloor((Floor)value);
		} else if (key == PROP_TYPE) {
			setType((ElevatorType)value);
		} else if (key == PROP_TIMING_MODEL) {
			setTimingModel((IElevatorTimingModel)value);
		} else if (key == MerlinData.TAGS) {
			setTags((Set<Tag>)value);
		} else {
			super.setProperty(key, value);
		}
	}

	@Override
	public IGeomNode getGeom() {
		List<IFace> walls = new ArrayList<>();
		List<ElevatorRoom> roomList = new ArrayList<>(getMembers(ElevatorRoom.class));
		Collections.sort(roomList, new Comparator<ElevatorRoom>() {
			@Override
			public int compare(ElevatorRoom o1, ElevatorRoom o2) {
				return Double.compare(o1.getBounds().getMinZ(), o2.getBounds().getMinZ());
			}
		});
		
		for (int a = 0; a < roomList.size() - 1; ++a) {
			ElevatorRoom room = roomList.get(a);
			ElevatorRoom nextRoom = roomList.get(a + 1);
			
			Vector3d vector = Util3D.vector(room.getBounds().getMin(), nextRoom.getBounds().getMin());
			getWalls(room, vector, walls);
		}
		
		// topmost floor generates walls up to the next floor
		if (getDomain() != null && ! roomList.isEmpty()) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), roomList.get(roomList.size() - 1));
			if (floor != null) {
				ElevatorRoom room = roomList.get(roomList.size() - 1);
				List<Floor> floors = new ArrayList<>(getDomain().floors.getMembers(Floor.class));
				floors.sort(Comparator.comparing(Floor::getWorkingZ));
				// The floor after this one in working Z order is taken as the floor above. The
				// topmost floor falls back to the minimum auto floor distance.
				int f = floors.indexOf(floor);
				UnitDouble offset;
				if (f < floors.size() - 1) {
					offset = floors.get(f + 1).getWorkingZ().sub(floor.getWorkingZ());
				} else {
					offset = getDomain().floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
				}
				// Converted to the geometry length unit because the vector is in raw coordinates.
				Vector3d vector = new Vector3d(0, 0, offset.getValue(Geometry.LENGTH_UNIT));
				getWalls(room, vector, walls);
			}
		}
		
		return GeomNodeUtil.newNode(new GeomGroup(walls));
	}
	
	/**
	 * Only edges in group 1 produce walls. Each becomes a quad p0, p1, p1+offset, p0+offset, so
	 * its winding follows the edge's curve direction.
	 */
	private static void getWalls(ElevatorRoom room, Vector3d offset, List<IFace> walls) {
		// The double cast is needed because getEdges is not typed as a collection of Edge.
		Collection<Edge> edges = (Collection<Edge>)(Collection)room.getModel().getEdges();
		for (Edge e : edges) {
			// does this edge even make a wall?
			if (! e.partOfGroup(1)) continue;
			
			Point3d p0 = e.curve.get(0.0);
			Point3d p1 = e.curve.get(1.0);
			Point3d p2 = Util3D.add(p1,offset);
			Point3d p3 = Util3D.add(p0,offset);
			walls.add(new Quad(p0,p1,p2,p3));
		}
	}

	@Override
	public void setGeom(IGeomNode obj) {
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode geom = getGeom();
		IPrimProps.Face props_face = new IPrimProps.Face(
				new Color(0.7f, 0.5f, 0.5f, 0.1f),
				null, 0);
		return new DisplayGeom(geom, props_face);
	}

	@Override
	public void pickBox(IBoxCollector boxCollector, IIsectFilter filter, ConvexHull hull, IDisplayProps props) {
	}

	@Override
	public void pickPoints(IIsectCollector result, IIsectFilter filter, Point3d o, Vector3d d, double d1, ITest<AABox> test, IDisplayProps propNode) {
	}
	
	/**
	 * Enabled when any deep member door is enabled; with no doors, the result is false.
	 */
	public boolean isEnabled() {
		return getDeepMembers(ElevatorDoor.class).stream().anyMatch(ElevatorDoor::isEnabled);
	}
	
	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}
	
	/**
	 * Floor-derived properties resolve only when both rooms exist and belong to a domain.
	 */
	private boolean canCompareFloors(ElevatorRoom r1, ElevatorRoom r2) {
		return r1 != null && r2 != null && r1.getDomain() != null && r2.getDomain() != null;
	}
	
	private int surrogateHashCode() {
		int hash = 7;
		Set<Object> props = getPropTypes(1);
		props.removeAll(Arrays.asList(PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA));
		for (Iterator<Object> it = props.iterator(); it.hasNext();) {
			hash = 31 * hash + theUtil.hashCode(getProperty(it.next()));
		}
		return hash;
	}
	
	/**
	 * Requires the exact same class, then compares every local property through getProperty. When
	 * either discharge room is null or lacks a domain, the four floor-derived keys are excluded.
	 */
	public boolean surrogateEquals(Object obj) {
		if (obj == this) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		final Elevator other = (Elevator) obj;
		
		// all local properties
		Set<Object> props = getPropTypes(1);
		Predicate<Object> predicate = Predicates.alwaysTrue();
		if (! canCompareFloors(d_dischargeRoom, other.getDischargeRoom())) {
			predicate = Filters.reject(PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA);
		}
		return props.stream().filter(predicate).allMatch(p -> theUtil.equal(getProperty(p), other.getProperty(p)));
	}
	
	/**
	 * Identical floors give 0 even if unmapped; otherwise a floor without a room gives NaN.
	 */
	public double getDist(Map<Floor,ElevatorRoom> map, Floor floor1, Floor floor2) {
		if (floor1 == floor2) return 0;
		
		ElevatorRoom room = map.get(floor1);
		if (room == null) return Double.NaN;
		ElevatorRoom otherRoom = map.get(floor2);
		if (otherRoom == null) return Double.NaN;
		return getDist(room, otherRoom);
	}
	
	/**
	 * Distance between the rooms' minimum corners, signed by the Z direction. For example, (0,0,0)
	 * to (0,0,3) gives 3 and the reverse gives −3, while two rooms at equal Z give 0 however far
	 * apart they are.
	 */
	public double getDist(ElevatorRoom room1, ElevatorRoom room2) {
		if (room1 == room2) return 0;
		
		Point3d center1 = room1.getBounds().getMin();
		Point3d center2 = room2.getBounds().getMin();
		return center1.distance(center2) * Math.signum(center2.z - center1.z);
	}
	
	/**
	 * Accept only a {@link ElevatorRoom} if it has no parent in the hierarchy.
	 */
	private static class CompFilter implements Predicate<ICompElement> {
		private CompFilter() {}
		
		public static final CompFilter INSTANCE = new CompFilter();

		@Override
		public boolean test(ICompElement t) {
			if (! (t instanceof ElevatorRoom)) {
				return false;
			}
			ElevatorRoom room = (ElevatorRoom)t;
			if (room.getDomain() != null) {
				if (room.getDomain().hierarchy.getParent(room) != null) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Immutable timing for one level; the elevator replaces instances instead of editing them.
	 */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 525324190123487L;
		
		public final UnitDouble openTime;
		
		public final UnitDouble closeTime;
		
		public final UnitDouble delay;
		
		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.delay = delay;
		}
		
		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, keeping the two consistent.
			return -202497206 + Objects.hash(openTime, closeTime, delay);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof LevelData)) return false;
			
			final LevelData other = (LevelData) obj;
			return openTime.equals(other.openTime) &&
					closeTime.equals(other.closeTime) &&
					delay.equals(other.delay);
		}
		
	}
}
