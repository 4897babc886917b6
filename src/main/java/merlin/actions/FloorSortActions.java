package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class FloorSortActions {
	/* Get the components that can be sorted by floor
	 * -> if a group contains components that can be sorted, we should 
	 *    recursively work inside it (if some components can't
	 *    be sorted, it might confuse users if we shift things, e.g., fixtures)
	 */
	public static Collection<IEgressComp> getSortableObjs(final MerlinData data, Collection<? extends IMerlinObj> objs) {
		// Per the note above, groups are worked through recursively; the result holds only
		// IEgressComp objects that pass the test below.
		return MerlinUtil.flatten(objs, IEgressComp.class, new Predicate<IEgressComp>() {
			// anything that is a descendent of the floors
			public boolean test(IEgressComp obj) {
				// Components outside the floor tree are left out, so they are never sorted.
				return (data.hierarchy.isDescendent(data.floors, obj));
			}
		});
	}
	
	public static void updateComponentFloors(MerlinData data, Collection<? extends IEgressComp> comps) {
		// bail early without updating floor if the feature is not active
		// this avoids confusing the user when nothing seems to be happening!
		if (!data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) return;
		
		// pick a new floor for only the selected objects
		for (IEgressComp comp : comps) {
			// Called only for its side effect: it may add a floor or move the active floor, which
			// resortComponents then sees through findFloor.
			FloorSortActions.chooseFloor(data, comp);
		}

		// recalculate the position of objects in the hierarchy per the floor they are on
		resortComponents(data, comps, data.floors.getMembers(Floor.class));
	}
	
	/** Move critical components to the right groups corresponding to the floors they're on. */
	public static void resortComponents(MerlinData data, Collection<? extends IEgressComp> comps, Collection<? extends Floor> floors) {
		// Nothing can move without components or target floors, so the final delete is skipped
		// too.
		if (comps.isEmpty() || floors.isEmpty()) return;
		
		// optimize: use a hash map if available
		Set<Floor> floorSet = (floors instanceof Set) ? (Set<Floor>) floors : new IdentityHashSet<>(floors);

		// make a copy so that the comps collection isn't modified
		Collection<IEgressComp> comps2 = new ArrayList<>(comps);
		
		// figure out the floor each object belongs to, and where it should be
		// if a desired floor already exists, we can use it
		// otherwise, we need to create it
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupInfo = new LinkedIdentityHashMap<>();
		// Keyed by destination group so each destination gets a single move call; the linked map
		// keeps moves in the order they were found.
		Map<Composite<?>, List<IEgressComp>> moveToGroups = new LinkedIdentityHashMap<>();
		
		for (IEgressComp comp : comps2) {
			// which box does it belong to?
			Floor compFloor = FloorSortActions.findFloor(data, comp);
			// findFloor may return a floor outside the given set, or the active floor when a
			// component has no geometry; such components stay put.
			if (!floorSet.contains(compFloor)) continue; // skip -- not one of our floors
			else if (getParentFloor(data, comp) == compFloor) continue; // don't need to move this object
			
			// May create destination groups as a side effect, each with its own undo entry.
			Composite<?> moveToGroup = getMoveToGroup(data, compFloor, comp, groupInfo);
			moveToGroups.computeIfAbsent(moveToGroup, (Composite<?> c) -> new ArrayList<>()).add(comp);
		}
		
		for (Map.Entry<Composite<?>, List<IEgressComp>> entry : moveToGroups.entrySet()) {
			// Inserting at the current child count appends the moved components after the existing
			// children.
			ChangeGroupAction.move(data, entry.getValue(), entry.getKey(), entry.getKey().getChildren().size());
		}
		
		// remove the original groups that have no children left
		Set<Composite<?>> toRemove = new LinkedIdentityHashSet<>();
		// The second element of each key is a group on an original path. It is checked only after
		// all moves, once the components have left it.
		for (Pair<Floor, Composite<?>> group : groupInfo.keySet()) {
			if (group.v2.isEmpty()) {
				toRemove.add(group.v2);
			}
		}
		Delete.headlessDelete(data, toRemove, true);
	}
	
	/**
	 * Walks up to the nearest Floor ancestor; returns null if the object is under no floor.
	 */
	private static Floor getParentFloor(MerlinData data, Object obj) {
		Object parent = data.hierarchy.getParent(obj);
		while (parent != null && !(parent instanceof Floor)) {
			parent = data.hierarchy.getParent(parent);
		}
		return (Floor) parent;
	}
	
	// assumes the object does not belong in *the same* group that it belongs to now
	private static Composite<?> getMoveToGroup(MerlinData data, Floor floor, IMerlinObj obj, Map<Pair<Floor, Composite<?>>, Composite<?>> groupInfo) {
		// Stays false until the path passes a Floor; only the groups below that floor are
		// mirrored.
		boolean belowFloor = false;
		
		// find the parent of it, going up the chain until we encounter the floor
		// then, find or create a group on the path to our destination group
		Composite<?> currentGroup = floor;
		// The path runs from the root down to obj. Example: [.., F1, G, H, obj] moved to F2 gives
		// F2/G/H, each level found or created. If obj sits directly in a floor, or no Floor is on
		// the path, the destination floor itself is returned.
		Object[] path = data.hierarchy.getPath(obj);
		for (int i = 0; i < path.length - 1; i++) { // skip the object itself
			Object currentNode = path[i];
			if (!belowFloor) {
				belowFloor |= (currentNode instanceof Floor);
			} else {
				// Every node below a floor is cast to Composite; each result becomes the parent
				// for the next level.
				currentGroup = getNewGroup(data, floor, currentGroup, (Composite<?>) currentNode, groupInfo);
				assert (currentGroup != null);
			}
		}
		
		return currentGroup;
	}
	
	// figures out a parent group for the target composite, making it if necessary
	private static Composite<?> getNewGroup(MerlinData data, Floor floor, Composite<?> targetParent, Composite<?> target, 
			Map<Pair<Floor, Composite<?>>, Composite<?>> groupInfo) {		
		Composite<?> newGroup = groupInfo.get(new Pair<>(floor, target));
		if (newGroup == null) {
			// check if it already exists in the data
			newGroup = findGroup(targetParent, target.getName());
			// Null when targetParent has no Composite child with that name; a matching one is
			// reused, so repeated runs don't stack duplicate groups.
			if (newGroup == null) {
				// need to create it + add to data
				newGroup = new GeomComposite<>(target.getName());
				
				// Recorded before the add so undoing removes the newly created group.
				Undo.insertUndoEntry_delete(data, targetParent, newGroup);
				targetParent.add(newGroup);
			}
			groupInfo.put(new Pair<>(floor, target), newGroup);
		}
		return newGroup;		
	}
	
	/**
	 * The first Composite child whose name matches wins; returns null when none does.
	 */
	private static Composite<?> findGroup(Composite<?> parent, String name) {
		for (Composite<?> child : parent.getMembers(Composite.class)) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		
		return null;
	}


	/*
	 * Choose a geometry group/floor
	 */
	
	/** @return the composite object that comp SHOULD be in (may not be where it is currently!) */
	public static Composite<?> chooseGroup(MerlinData data, IEgressComp comp) {
		// May create a floor or move the active floor as a side effect.
		Floor f = chooseFloor(data, comp);
		
		if (f == getParentFloor(data, comp)) {
			// the current floor is already correct -- use the current composite, no reason to reassign it
			return (Composite<?>) data.hierarchy.getParent(comp);
		} else {
			// the current floor is not correct -- use that one's default geometry group
			return f.getWorkingGeomGroup();
		}
	}
	
	/**
	 * A shortcut method that helps chooseFloor(MerlinData, UnitDouble) select the closest floor.
	 * @param data The data for the active model
	 * @param comp The object of interest
	 * @return The floor that comp should be in for most intents & purposes
	 */
	public static Floor chooseFloor(MerlinData data, IEgressComp comp) {
		// don't even go here if auto floor selection is off
		if (data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) {
			// object has to be on the current Z plane or above it!
			AABox bounds = comp.getBounds();
			// Without geometry the Z test is skipped and the hierarchy decides.
			if (bounds.isValid()) {
				// The lowest point of the bounds picks the floor, so an object reaching up into
				// the next floor stays on the lower one.
				return chooseFloor(data, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
			}
		}
		
		// otherwise just pick the floor where we started in the hierarchy, if any
		Floor currFloor = getParentFloor(data, comp);
		// Objects outside any floor fall back to the active floor.
		if (currFloor != null) return currFloor;
		else                   return data.activeFloor();
	}
	

	/**
	 * Determines the floor that an object should be on.  Will create a new floor if necessary.
	 * If the model is empty, the active floor is moved to the new location instead.
	 * @param data The data for the active model
   	 * @param z The desired location along the Z-axis
	 * @return The floor that comp should be on for most intents & purposes
	 */
	public static Floor chooseFloor(MerlinData data, UnitDouble z) {
		// don't even go here if auto floor selection is off
		if (!data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) return data.activeFloor();
		
		// look for the closest floors
		Floor[] minAndMax = data.floors.getSurroundingFloors(z);
		
		// find desired floor location
		UnitDouble floorLoc = calcFloorLoc(data, minAndMax, z);
		
		// if we're on an empty starting model, then we should just update the current floor to the correct location
		if (isEmptyModel(data)) {
			// The old working Z is captured before setWorkingZ so undo restores it.
			Undo.insertUndoEntry_propRestore(data, Arrays.asList(data.floors.getActive()), Floor.WORKING_Z);
			
			data.floors.getActive().setWorkingZ(floorLoc);
			return data.floors.getActive();
		}
		
		else if (shouldCreateNewFloor(data, floorLoc, minAndMax)) {
			return NewFloor.createFloor(data, floorLoc, false, false);
		}
		
		else {
			// Prefers the floor below z; the one above is used only when none is below.
			return findFloor(minAndMax);
		}
	}
	
	private static boolean isEmptyModel(MerlinData data) {
		// Empty means the floor tree holds exactly one object and the active floor still sits at
		// exactly 0 m. Only then is the active floor moved instead of a floor being picked or
		// created.
		return (hasExactlyOneDescendent(data.floors, IMerlinObj.class) &&
				data.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER)));
	}
	
	private static boolean hasExactlyOneDescendent(Composite<?> comp, Class<?> clazz) {
		// Stops after two elements instead of counting every descendant.
		Iterator<?> it = comp.getDeepMembers(clazz).iterator();
		if (!it.hasNext()) {
			return false;
		} else {
			it.next();
		}
		
		return (!it.hasNext());
	}
	
	private static boolean shouldCreateNewFloor(MerlinData data, UnitDouble floorLoc, Floor[] minAndMax) {
		// right now, create a new floor if auto-create is enabled and there is no floor that low
		if (data.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR)) {
			if (minAndMax[0] == null) { // there is no floor that low
				return true;
			}

			// only make a new floor if it's more than some threshold away from any existing floor
			double DIST_THRESHOLD = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
			// Both the floor below and the floor above are checked; null slots are missing
			// neighbours.
			for (Floor floor : minAndMax) {
				if (floor == null) continue;
				
				double dist = floor.getWorkingZ().diff(floorLoc).getValue(Geometry.LENGTH_UNIT);
				// Any neighbour closer than the minimum distance is reused via findFloor instead
				// of creating a floor.
				if (theUtil.lt(dist, DIST_THRESHOLD, 1e-6)) {
					return false;
				}
			}
			
			// okay, we didn't find any floors close enough to this floorLoc value -- let's make a new one
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines the closest floor to z.  If there is a discrete multiple of the auto-floor offset within some margin,
	 * that will be used as the new Z-value.  Otherwise, just rounds it down.  Aims for z-values just above
	 * the lower floor if z is underneath it.
	 * @param data The data for the active model
	 * @param z The desired new Z-value along which to look
	 * @return A UnitDouble corresponding to an appropriate new floor's Z-location
	 */
	private static UnitDouble calcFloorLoc(MerlinData data, Floor[] minAndMax, UnitDouble z) {
		// we want to use the lower floor if we are in between
		// punt to the higher floor if that doesn't exist
		
		Floor floor = findFloor(minAndMax);

		// find where the floor should be
		
		// first, figure out how many discrete steps away it is
		double target = z.getValue(Geometry.LENGTH_UNIT);
		// Assumes getSurroundingFloors returns at least one non-null floor; with none, floor is
		// null here.
		double floorLoc = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		double diff = target - floorLoc;
		
		// Must be nonzero: a zero distance makes the result NaN.
		double AUTO_OFFSET = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
		// Example: base floor at 0, distance 3, z 7.5 gives 2.5 steps, rounded up 9, rounded down
		// 6, so 6 is returned.
		double approxSteps = diff / AUTO_OFFSET;
		
		// get the nearest multiple on either side
		double roundedUp = floorLoc + AUTO_OFFSET * Math.ceil(approxSteps);
		
		// if our target is within a small error margin, just use the computed value
		if (theUtil.eq(target, roundedUp, 1e-6)) {
			// The ceiling check catches a z sitting on a multiple despite rounding error, e.g.
			// 2.9999999 steps, which floor() would send one step too low.
			return new UnitDouble(roundedUp, Geometry.LENGTH_UNIT);
		}
		
		// otherwise round down
		double roundedDown = floorLoc + AUTO_OFFSET * Math.floor(approxSteps);
		// When only a higher floor exists, diff is negative and this rounds below z: floor at 3, z
		// 1, distance 3 gives -0.67 steps, so 0.
		return new UnitDouble(roundedDown, Geometry.LENGTH_UNIT);
	}

	/**
	 * Finds the floor for a z-coordinate among the floors surrounding it.
	 * @param data The data for the active model
	 * @param z The z-coordinate in Merlin length units
	 * @return The Floor corresponding to z
	 */
	public static Floor findFloor(MerlinData data, UnitDouble z) {
		Floor[] minAndMax = data.floors.getSurroundingFloors(z);
		return findFloor(minAndMax);
	}
	
	private static Floor findFloor(Floor[] minAndMax) {
		// Null only when neither neighbour exists.
		return ((minAndMax[0] != null) ? minAndMax[0] : minAndMax[1]);
	}
	
	/**
	 * Gets the floor of a given object.  If the position is between two floors, returns the floor with
	 * the lower location along the Z-axis.
	 * @param data The data for the active model
	 * @param comp The object whose floor is to ascertained
	 * @return The corresponding floor from data.floors.getMembers(Floor.class)
	 */
	public static Floor findFloor(MerlinData data, IEgressComp comp) {
		AABox bounds = comp.getBounds();
		if (!bounds.isValid()) {
			// the active floor is fine if there's no geometry...we can't really check anything
			return data.activeFloor();
		} else {
			return findFloor(data, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
		}		
	}
}
