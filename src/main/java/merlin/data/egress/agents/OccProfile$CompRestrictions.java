package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * An immutable class that holds an occupant's component restrictions.
 *
 */
public class OccProfile$CompRestrictions implements Serializable, Cloneable, ISurrogate {

    static final long serialVersionUID = 1L;
    
    /**
     * With rejected set and mode ALL, an empty list rejects nothing, so every object of the type
     * is accepted. The default constructor gives every type this one shared instance.
     */
    public static final OccProfile$CompRestrictions$CompRestrictionsInfo ALL = new OccProfile$CompRestrictions$CompRestrictionsInfo(true, OccProfile$CompRestrictions$Mode.ALL);
    
    /* Convenience predicates */
    @SuppressWarnings("unchecked")
    static final Predicate<EgressStair> isEscalator = stair -> stair.isEscalator();
    /**
     * Plain stairs are every EgressStair that is not an escalator.
     */
    static final Predicate<EgressStair> isStair = isEscalator.negate();
    static final Predicate<EgressCorridor> isMovingWalkway = corridor -> corridor.isMovingWalkway();
    static final Predicate<EgressCorridor> isWalkway = corridor -> corridor.isWalkway();
    
    /* Fields */
    /**
     * Components listed explicitly; whether they are accepted depends on the info of their type.
     */
    Set<IMerlinObj> comps;
    
    /**
     * Each info's rejected flag decides what comps means for its type. When the flag is false, the
     * listed objects are the only accepted ones. When it is true, they are the only rejected ones.
     * Fields are read and written through Type.get and Type.set.
     */
    OccProfile$CompRestrictions$CompRestrictionsInfo roomInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo doorInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo stairInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo escalatorInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo rampInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo movingWalkwayInfo;
    OccProfile$CompRestrictions$CompRestrictionsInfo elevatorInfo;
    
    /* Methods */
    
    /**
     * Constructs a <code>CompRestrictions</code> with no components and every type set to {@link #ALL}.
     */
    public OccProfile$CompRestrictions() {
        this(Collections.emptySet(), Collections.<OccProfile$CompRestrictions$Type,OccProfile$CompRestrictions$CompRestrictionsInfo>emptyMap());
    }
    
    /**
     * Constructs a <code>CompRestrictions</code> with the given list of components and type infos provided
     * by the given map. Any type not covered by the map gets {@link #ALL}.
     * 
     * @param comps set of components
     * @param filterMaps map of type to the info that will determine if an instance of the type is accepted or rejected
     */
    public OccProfile$CompRestrictions(Set<IMerlinObj> comps, Map<OccProfile$CompRestrictions$Type, OccProfile$CompRestrictions$CompRestrictionsInfo> filterMaps) {
        // Collections.unmodifiableSet wraps without copying, so later changes to the caller's set
        // show through here.
        this.comps = Collections.unmodifiableSet(comps);
        for (OccProfile$CompRestrictions$Type type : OccProfile$CompRestrictions$Type.values()) {
            // Every Type is set, so no info field is left null by this constructor.
            type.set.accept(this, filterMaps.getOrDefault(type, ALL));
        }
    }
    
    /**
     * Constructs a <code>CompRestrictions</code> with the given list of components and fields. Checks will
     * not be performed to ensure validity of the fields.
     * @param comps
     * @param door
     * @param room
     * @param stair
     * @param escalator
     * @param ramp
     * @param movingWalkway
     * @param elevator
     */
    public OccProfile$CompRestrictions(Set<IMerlinObj> comps, OccProfile$CompRestrictions$CompRestrictionsInfo door, OccProfile$CompRestrictions$CompRestrictionsInfo room, OccProfile$CompRestrictions$CompRestrictionsInfo stair,
            OccProfile$CompRestrictions$CompRestrictionsInfo escalator, OccProfile$CompRestrictions$CompRestrictionsInfo ramp, OccProfile$CompRestrictions$CompRestrictionsInfo movingWalkway, OccProfile$CompRestrictions$CompRestrictionsInfo elevator) {
        // Door comes before room in the parameters. Infos are stored as given; isAccepted and the
        // escalator checks dereference them, so none may be null.
        this.comps = Collections.unmodifiableSet(comps);
        this.doorInfo = door;
        this.roomInfo = room;
        this.stairInfo = stair;
        this.escalatorInfo = escalator;
        this.rampInfo = ramp;
        this.movingWalkwayInfo = movingWalkway;
        this.elevatorInfo = elevator;
    }
    
    /**
     * Overridden to handle the case where the deserialized restrictions do not have escalator or moving walkway fields.
     * @param in the stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Read in everything
        in.defaultReadObject();
        
        // Add escalator settings based on stairs and moving walkway settings based on ramps.
        if (escalatorInfo == null)
            escalatorInfo = new OccProfile$CompRestrictions$CompRestrictionsInfo(stairInfo.rejected, stairInfo.mode);
        // A stream without the escalator or moving walkway field leaves it null. It copies the
        // stair or ramp flag and mode so those components filter the same way. stairInfo and
        // rampInfo must be present in the stream.
        if (movingWalkwayInfo == null)
            movingWalkwayInfo = new OccProfile$CompRestrictions$CompRestrictionsInfo(rampInfo.rejected, rampInfo.mode);
    }
    
    /**
     * Returns a new instance with the modified set of components.
     * <p>If certain types are not represented in the new set, their filters will be altered to reject or accept all objects.
     * @param objs the new set of components
     * @return a new instance with the modified set of components
     */
    public OccProfile$CompRestrictions modifyObjs(Set<IMerlinObj> objs) {
        // The clone is shallow and shares this instance's infos. The loop replaces them through
        // type.set rather than changing them.
        OccProfile$CompRestrictions clone = this.clone();
        clone.comps = Collections.unmodifiableSet(objs);
        for (OccProfile$CompRestrictions$Type type : OccProfile$CompRestrictions$Type.values()) {
        	// With an empty list, a type whose flag is rejected accepts everything and one whose
        	// flag is accepted accepts nothing. The mode is set to ALL or NONE to match what
        	// isAccepted will do.
        	if (clone.getObjects(type).isEmpty()) {
        		OccProfile$CompRestrictions$CompRestrictionsInfo info = clone.getTypeInfo(type);
        		info = info.applyMode(info.rejected ? OccProfile$CompRestrictions$Mode.ALL : OccProfile$CompRestrictions$Mode.NONE);
        		type.set.accept(clone, info);
        	}
        }
        return clone;
    }
    
    /**
     * @return Any objects currently being filtered. Every allowed or denied object is included.
     */
    public Set<IMerlinObj> getObjs() {
        return comps;
    }
    
    /**
     * Checks if the component is accepted by this profile.
     * @param obj the component to check
     * @return true if the component is accepted
     */
    public boolean isAccepted(IMerlinObj obj) {
    	// obj must match one of the Types, since getTypeInfo returns null otherwise.
    	boolean all = isTypeAccepted(getTypeInfo(obj));
    	
    	if (obj instanceof EgressStair) {
    		EgressStair stair = (EgressStair)obj;
    		// In UP_ONLY or DOWN_ONLY, the list's meaning is inverted for an escalator that runs
    		// the named direction or neither direction. For example, with rejected true and
    		// UP_ONLY, an up escalator is accepted only if listed, while a down one is accepted
    		// only if unlisted.
    		if (stair.isEscalator() && (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY || escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY)) {
    			all = (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY) ? all ^ stair.isOrientedUp() : all;
    			all = (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY) ? all ^ stair.isOrientedDown() : all;
    			all = (!stair.isOrientedDown() && !stair.isOrientedUp()) ? !all : all;
    		}
    	}
    	
        // Same as all == comps.contains(obj).
        return (all && comps.contains(obj)) || (!all && !comps.contains(obj));
    }
    
    /**
     * Returns a new instance with the components accepted.
     * @param objs the components to accept
     * @return a new instance with the components accepted
     */
    public OccProfile$CompRestrictions accept(Collection<? extends IMerlinObj> objs) {
        return add(objs, true);
    }
    
    /**
     * Returns a new instance with the components denied. There is no need to check previous filter settings; if the component is
     * already denied, the state of the filter will remain unchanged.
     * @param objs the components to deny
     * @return a new instance with the components denied
     */
    public OccProfile$CompRestrictions reject(Collection<? extends IMerlinObj> objs) {
        return add(objs, false);
    }
    
    public Set<IMerlinObj> getComps() {
        // comps is already unmodifiable, so this adds a second read-only wrapper over the same
        // set.
        return Collections.unmodifiableSet(comps);
    }
    
    /**
     * Returns a new restrictions with the components accepted or rejected. <b>Does not remove conflicting filters.</b>
     * @param objs the components to accept or reject
     * @param accept true to accept, false to reject
     * @return new instance with components accepted or rejected
     */
    private OccProfile$CompRestrictions add(Collection<? extends IMerlinObj> objs, boolean accept) {
    	// Check if we actually have to modify the list
    	if (objs.stream().allMatch(obj -> isAccepted(obj) == accept)) return this;
    	
        // Reached only when at least one object must change state; otherwise this instance is
        // returned as is.
        OccProfile$CompRestrictions clone = this.clone();
        HashSet<IMerlinObj> comps = new HashSet<>(clone.comps);
        
        for (IMerlinObj obj : objs) {
        	// Objects matching no Type are skipped.
        	OccProfile$CompRestrictions$Type type = getType(obj);
        	if (type == null)
        		continue;
        	// Read from the clone so a mode set for an earlier object of the same type is seen.
        	OccProfile$CompRestrictions$CompRestrictionsInfo info = type.get.apply(clone);
        	// If the type's flag already gives listed objects the wanted state, listing the object
        	// achieves it and the mode becomes FROM_LIST; otherwise the object is unlisted. For
        	// example, rejecting a door while doorInfo is rejected adds it to the list, and
        	// accepting it removes it.
        	if (accept == isTypeAccepted(info)) {
        		comps.add(obj);
        		type.set.accept(clone, info.applyMode(OccProfile$CompRestrictions$Mode.FROM_LIST));
        	} else {
        		comps.remove(obj);
        	}
        }
        
        // modifyObjs resets the mode of any type whose list ended up empty.
        return clone.modifyObjs(comps);
    }
    
    /**
     * Computes the type's boolean. Equivalent to {@code !info.rejected}.
     * @param info the type info to get the state of
     * @return true if accepted, false if denied
     */
    public static boolean isTypeAccepted(OccProfile$CompRestrictions$CompRestrictionsInfo info) {
        return !info.rejected;
    }
    
    /**
     * Returns the type's mode.
     * @param info the type info to get the mode of
     * @return the filter's mode
     */
    public static OccProfile$CompRestrictions$Mode getTypeMode(OccProfile$CompRestrictions$CompRestrictionsInfo info) {
        return info.mode;
    }
    
    /**
     * Gets the corresponding type.
     * @return the corresponding type or null if none matches
     */
    private static OccProfile$CompRestrictions$Type getType(IMerlinObj obj) {
    	// If an object matches several Types, the first in declaration order wins, so the order of
    	// Type values matters.
    	OccProfile$CompRestrictions$Type type = Stream.of(OccProfile$CompRestrictions$Type.values())
    			.filter(val -> val.clazz.isInstance(obj) && val.filter.test(obj))
    			.findFirst().orElse(null);
    	if (type == null) {
    		// Fails under assertions; without them callers receive null.
    		assert false;
    		return null;
    	}
    	return type;
    }
    
    /**
     * Gets the restrictions information of the type that corresponds to the given object.
     * @param obj the object to identify the type
     * @return the type's filter, or null if it cannot be identified
     */
    public OccProfile$CompRestrictions$CompRestrictionsInfo getTypeInfo(IMerlinObj obj) {
    	OccProfile$CompRestrictions$Type type = getType(obj);
    	if (type == null)
    		return null;
    	return type.get.apply(this);
    }
    
    /**
     * Gets the restrictions information of the specified type.
     * @param type the type to get
     * @return the type's restrictions
     */
    public OccProfile$CompRestrictions$CompRestrictionsInfo getTypeInfo(OccProfile$CompRestrictions$Type type) {
    	return type.get.apply(this);
    }
    
    /**
     * Modifies the type according to the given information. Convenience method for {@link #modifyTypeInfo(OccProfile$CompRestrictions$Type, OccProfile$CompRestrictions$CompRestrictionsInfo)}.
     * @param obj the object to identify the type
     * @param info the new info of the type
     * @return the modified restrictions, or null if the type cannot be identified
     */
    public OccProfile$CompRestrictions modifyTypeInfo(IMerlinObj obj, OccProfile$CompRestrictions$CompRestrictionsInfo info) {
    	OccProfile$CompRestrictions$Type type = getType(obj);
    	if (type == null)
    		return null;
    	return modifyTypeInfo(type, info);
    }
    
    /**
     * Modifies the type according to the given information.
     * @param type the type to modify
     * @param info the new info of the type
     * @return this if unchanged, otherwise a modified copy
     */
    public OccProfile$CompRestrictions modifyTypeInfo(OccProfile$CompRestrictions$Type type, OccProfile$CompRestrictions$CompRestrictionsInfo info) {
    	// Returns this when the info is unchanged, so no copy is made.
    	if (type.get.apply(this).equals(info))
    		return this;
    	    	
    	OccProfile$CompRestrictions clone = this.clone();
    	type.set.accept(clone, info);
    	return clone;
    }
    
    // Cloneable stuff
    @SuppressWarnings("unchecked")
    @Override protected final OccProfile$CompRestrictions clone() {
        try {
            // Shallow copy: comps and the infos are shared with this instance.
            return (OccProfile$CompRestrictions)super.clone();
        } catch (CloneNotSupportedException ex) {
            // Unreachable because the class implements Cloneable.
            assert false;
            return null;
        }
    }
    
    public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
        // Returns a new mutable set; changing it does not affect comps.
        Set<T> set = new HashSet<>();
        for (IMerlinObj obj : comps)
            if (clazz.isInstance(obj))
                set.add(clazz.cast(obj));
        return set;
    }
    
    @Override public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        OccProfile$CompRestrictions that = (OccProfile$CompRestrictions)other;
        return this.comps.equals(that.comps) && compareRestrictions(that);
    }
    @Override public int hashCode() {
        // Sums the hashes of every type's info, matching equals, which compares all types through
        // compareRestrictions.
        return comps.hashCode() + Stream.of(OccProfile$CompRestrictions$Type.values())
        		.mapToInt(type -> type.get.apply(this).hashCode()).sum();
    }
    
    @Override public boolean surrogateEquals(Object other) {
        if (other == this)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        OccProfile$CompRestrictions that = (OccProfile$CompRestrictions)other;
        return theUtil.surrogateSetsEqual(this.comps, that.comps) && this.compareRestrictions(that);
    }
    private boolean compareRestrictions(OccProfile$CompRestrictions that) {
        return Stream.of(OccProfile$CompRestrictions$Type.values())
        		.allMatch(type -> type.get.apply(that).equals(type.get.apply(this)));
    }
    
    public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> obj, OccProfile$CompRestrictions$CompRestrictionsInfo info) {
    	return getRejected(clazz, obj, info, Predicates.<IMerlinObj>alwaysTrue(), false);
    }
    
    public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> obj, OccProfile$CompRestrictions$CompRestrictionsInfo info, Predicate<IMerlinObj> filter, boolean allowConflictingFilter) {
        return get(clazz, obj, filter, false, info, allowConflictingFilter);
    }
    
    public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> obj, OccProfile$CompRestrictions$CompRestrictionsInfo info) {
    	return getAccepted(clazz, obj, info, Predicates.<IMerlinObj>alwaysTrue(), false);
    }
    
    public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> obj, OccProfile$CompRestrictions$CompRestrictionsInfo info, Predicate<IMerlinObj> filter, boolean allowConflictingFilter) {
    	return get(clazz, obj, filter, true, info, allowConflictingFilter);
    }
    
    /**
     * Gets all of the rejected or accepted objects. If the type's state matches the requested one, only the listed
     * components are returned; otherwise every object of the class in the tree that is not listed is returned.
     * @param clazz class that the objects must belong to
     * @param obj tree to pull objects from
     * @param filter predicate the returned objects must satisfy
     * @param accepted true to get accepted objects, false to get rejected objects
     * @param info the info of the type
     * @param allowConflictingFilter True always takes the objects from the tree.
     * @return Set of objects
     */
    private <T extends IMerlinObj> Set<T> get(Class<T> clazz, Composite<? extends IMerlinObj> obj, Predicate<IMerlinObj> filter, boolean accepted, OccProfile$CompRestrictions$CompRestrictionsInfo info,
    		boolean allowConflictingFilter) {
        
    	// Objects from the list of components
        Set<T> objs = getObjs(clazz);
        
        // The listed components are the ones asked for
        if (!(isTypeAccepted(info) != accepted || allowConflictingFilter)) {
        	// The list is the answer only when the type's flag already gives listed objects the
        	// requested state and allowConflictingFilter is false. For example, asking for
        	// rejected objects of a type with rejected true returns its listed objects.
        	return theUtil.filter(objs, filter);
        }
        
        // Otherwise take everything of the class from the tree
        Set<T> entireSet = new HashSet<>(obj.flatten(clazz));
        
        // Keep only the objects of the type the info describes
        if (clazz == EgressStair.class && info == stairInfo && info != escalatorInfo && entireSet.size() > 0) {
        	// Find all escalators and remove them
			List<IMerlinObj> escalators = new ArrayList<>();
    		// A tree of EgressStair holds both kinds; for stairInfo the escalators are dropped,
    		// and for escalatorInfo the plain stairs are, unless both share one info.
    		for (IMerlinObj possible : entireSet) {
    			if (isEscalator.test((EgressStair)possible))
    				escalators.add(possible);
    		}
        	entireSet.removeAll(escalators);
        } if (clazz == EgressStair.class && info == escalatorInfo && info != stairInfo && entireSet.size() > 0) {
        	List<IMerlinObj> stairs = new ArrayList<>();
    		for (IMerlinObj possible : entireSet) {
    			if (!isEscalator.test((EgressStair)possible))
    				stairs.add(possible);
    		}
        	entireSet.removeAll(stairs);
        } if (clazz == EgressCorridor.class && info == rampInfo && info != movingWalkwayInfo && entireSet.size() > 0) {
        	List<IMerlinObj> rampWalkways = new ArrayList<>();
    		// Likewise for corridors: rampInfo drops moving walkways, movingWalkwayInfo keeps only
    		// them, unless both share one info.
    		for (IMerlinObj possible : entireSet) {
    			if (isMovingWalkway.test((EgressCorridor)possible))
    				rampWalkways.add(possible);
    		}
        	entireSet.removeAll(rampWalkways);
        } if (clazz == EgressCorridor.class && info == movingWalkwayInfo && info != rampInfo && entireSet.size() > 0) {
        	List<IMerlinObj> escWalkways = new ArrayList<>();
    		for (IMerlinObj possible : entireSet) {
    			if (!isMovingWalkway.test((EgressCorridor)possible))
    				escWalkways.add(possible);
    		}
        	entireSet.removeAll(escWalkways);
        }
    		
    	
        // What remains is every object of that kind in the tree that is not listed.
        entireSet.removeAll(objs);
        return theUtil.filter(entireSet, filter);
    }
    
    /**
     * Get a set of all rejected components in the given building.
     * @param data the full model
     * @return all components that are rejected due to the filter
     */
    public Set<IMerlinObj> getAllRejected(MerlinData data) {
        Set<IMerlinObj> rejects = new HashSet<>();
        OccProfile$CompRestrictions r = this;
        // In a direction mode, escalators are always taken from the tree, so the direction pass
        // below sees every unlisted escalator.
        boolean allowConflict = escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY || escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY;
        rejects.addAll(getRejected(EgressRoom.class, data.floors, r.roomInfo));
        rejects.addAll(getRejected(EgressDoor.class, data.floors, r.doorInfo));
        rejects.addAll(getRejected(EgressStair.class, data.floors, r.stairInfo, obj -> !((EgressStair)obj).isEscalator(), false));
        rejects.addAll(getRejected(EgressStair.class, data.floors, r.escalatorInfo, obj -> ((EgressStair)obj).isEscalator(), allowConflict));
        // EgressStair objects are excluded here so they are counted only by the stair and
        // escalator calls.
        rejects.addAll(getRejected(EgressCorridor.class, data.floors, r.rampInfo, obj -> !(obj instanceof EgressStair) && !((EgressCorridor)obj).isMovingWalkway(), false));
        rejects.addAll(getRejected(EgressCorridor.class, data.floors, r.movingWalkwayInfo, obj -> !(obj instanceof EgressStair) && ((EgressCorridor)obj).isMovingWalkway(), false));
        rejects.addAll(getRejected(Elevator.class, data.elevators, r.elevatorInfo));
        
        // If only one escalator direction accepted, reject only escalators that do not run that way
        if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY || escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY) {
        	// In a direction mode, an escalator stays rejected only if it runs the other way or
        	// neither way; all other components pass through unchanged.
        	Set<IMerlinObj> filtered = new HashSet<>();
        	for (IMerlinObj obj : rejects) {
        		if (obj instanceof EgressStair && ((EgressStair)obj).isEscalator()) {
        			if (!((EgressStair)obj).isOrientedUp() && !((EgressStair)obj).isOrientedDown()) {
        				filtered.add(obj);
        			}
        			if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY && ((EgressStair)obj).isOrientedDown()) {
        				filtered.add(obj);
        			}
        			if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY && ((EgressStair)obj).isOrientedUp()) {
        				filtered.add(obj);
        			}
        		} else {
        			filtered.add(obj);
        		}
        	}
        	return filtered;
        }
        
        return rejects;
    }
    
    public Set<IMerlinObj> getAllAccepted(MerlinData data) {
        Set<IMerlinObj> accepts = new HashSet<>();
        OccProfile$CompRestrictions r = this;
        boolean allowConflict = escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY || escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY;
        accepts.addAll(getAccepted(EgressRoom.class, data.floors, r.roomInfo));
        accepts.addAll(getAccepted(EgressDoor.class, data.floors, r.doorInfo));
        accepts.addAll(getAccepted(EgressStair.class, data.floors, r.stairInfo, obj -> !((EgressStair)obj).isEscalator(), false));
        accepts.addAll(getAccepted(EgressStair.class, data.floors, r.escalatorInfo, obj -> ((EgressStair)obj).isEscalator(), allowConflict));
        accepts.addAll(getAccepted(EgressCorridor.class, data.floors, r.rampInfo, obj -> !(obj instanceof EgressStair) && !((EgressCorridor)obj).isMovingWalkway(), false));
        accepts.addAll(getAccepted(EgressCorridor.class, data.floors, r.movingWalkwayInfo, obj -> !(obj instanceof EgressStair) && ((EgressCorridor)obj).isMovingWalkway(), false));
        accepts.addAll(getAccepted(Elevator.class, data.elevators, r.elevatorInfo));
        
        // If only one escalator direction accepted, remove the other
        if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY || escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY) {
        	// Keeps only escalators running the named direction; ones oriented neither way are
        	// dropped, and other components pass through.
        	Set<IMerlinObj> filtered = new HashSet<>();
        	for (IMerlinObj obj : accepts) {
        		if (obj instanceof EgressStair && ((EgressStair)obj).isEscalator()) {
        			if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.UP_ONLY && ((EgressStair)obj).isOrientedUp()) {
        				filtered.add(obj);
        			}
        			if (escalatorInfo.mode == OccProfile$CompRestrictions$Mode.DOWN_ONLY && ((EgressStair)obj).isOrientedDown()) {
        				filtered.add(obj);
        			}
        		} else {
        			filtered.add(obj);
        		}
        	}
        	return filtered;
        }
        
        
        return accepts;
    }
    
    /**
     * Formats the information about the restrictions.
     * 
     * @return an empty string
     */
    public String format() {
        return "";
    }
    
    /**
     * Tests whether components of the given class can be added to the restrictions.
     * @param type the class to test
     * @return true if the type is allowed; false otherwise
     */
    public static boolean isAcceptableType(Class<? extends ICompElement> type) {
        // List.contains compares Class objects exactly, so subclasses of an allowed class are not
        // acceptable.
        return Arrays.asList(getAllowedClasses()).contains(type);
    }
    
    /**
     * Get classes that can be added to the restriction list.
     * @return Returns the classes
     */
    public static Class<?>[] getAllowedClasses() {
        return new Class<?>[] {EgressDoor.class, EgressRoom.class, EgressStair.class, EgressCorridor.class, Elevator.class};
    }
    
    /**
     * Checks if a group of objects is eligible to have restrictions applied to it.
     * @param sel the selection to check
     * @return true if all objects can have restrictions applied to it
     */
    public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
        List<Class<?>> list = Arrays.asList(getAllowedClasses());
        // Uses each object's runtime class, so a single instance of a subclass makes the whole
        // selection ineligible.
        for (IMerlinObj obj : sel.flatten(IMerlinObj.class))
            if (!list.contains(obj.getClass()))
                return false;
        return true;
    }
    
    /**
     * Returns a collection of the listed objects that belong to the type.
     * @param type the type to query
     * @return collection of objects that meet the type's parameters
     */
    public Collection<IMerlinObj> getObjects(OccProfile$CompRestrictions$Type type) {
        // Listed objects that are instances of the type's class and pass its filter.
        return theUtil.filter(comps, type.clazz, type.filter);
    }
    
    /**
     * Creates a callback that listens to changes in the given class and updates the restrictions objects.
     * @param prop the property this callback is attached to; this will typically be the property that is currently
     * being created, but cannot be determined from within this method. DO NOT pass <code>null</code>.
     * @param type the type being modeled
     * @return callback that models the type
     */
    public static <T extends IMerlinObj> DepCallback<MerlinData, ICompElement, OccProfile$CompRestrictions, T> newCallback(
    		ProfileProps.UnaryProp<OccProfile$CompRestrictions> prop, OccProfile$CompRestrictions$Type type) {
        // The dependency tracks the listed objects of this type. A replaced object is swapped for
        // its successor. A deleted one (obj null) is only removed, after which modifyObjs may
        // reset the type's mode.
        return Dependencies.newDependency(prop, DLink.WEAK, (Class) type.clazz,
                (data, held, rest) -> rest.getObjects(type).stream(),
                type.filter, (data, held, rest, old, obj) -> {
                    // If rest got deleted, there is nothing we can do aside from returning null
                    if (rest == null) {
                        assert (false) : String.format("Unexpected null CompRestrictions from %s.", held.getName());
                        return null;
                    }
                    
                    // Replace the old object with the new one
                    Set<IMerlinObj> objs = new HashSet<>(rest.comps);
                    objs.remove(old);
                    if (obj != null)
                        objs.add(obj);
                    return rest.modifyObjs(objs);
                });
    }
}
