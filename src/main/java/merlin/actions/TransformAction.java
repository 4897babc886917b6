/*
 * Moves, rotates or scales the selected model objects in place, or makes transformed copies of
 * them, and then passes the affected egress rooms to SubtractAction and updates floor assignments.
 * getValidObjs narrows the raw selection to objects that hold geometry. transformImpl either
 * transforms every geometry source in place or, for each TransformInfo, clones the objects,
 * attaches the copies beside their originals and records each original-to-copy pair in a clones
 * map. The fixRefs overloads then use that map so that copied agents, behaviors and occupant
 * sources point at the new copies instead of the originals.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class TransformAction extends AMerlinOp {
	public TransformAction() {}

	@Override
	public void run(MerlinApp app, MerlinData data) {}

	/**
	 * Flattens objs to every IMerlinGeomSrc they contain and lets QueuePath.pruneQueueTransforms
	 * filter that list; the in-place branch of transformImpl moves exactly what this returns.
	 */
	public static Collection<IMerlinGeomSrc> getGeom(MerlinData data, Collection<? extends IMerlinObj> objs) {
		return QueuePath.pruneQueueTransforms(data, MerlinUtil.flatten(objs, IMerlinGeomSrc.class));
	}

	/**
	 * Mutates the selected set before filtering it: root composites are replaced by their members,
	 * and elevator doors and rooms are dropped before the geometry test.
	 */
	public static Set<IMerlinObj> getValidObjs(MerlinData data) {
		Set<IMerlinObj> objs = data.selection.getSelected(IMerlinObj.class);
		flattenRoots(data, objs);
		modifySelElevatorComponents(data, objs);
		return MerlinUtil.filter(objs, new Predicate<IMerlinObj>() {
			@Override
			public boolean test(IMerlinObj obj) {
				// A Composite is kept only when some deep member is an IMerlinGeomSrc, so an empty
				// group, or one holding only non-geometric objects, is dropped.
				if (obj instanceof Composite)
					return !((Composite<?>) obj).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
				return obj instanceof IMerlinGeomSrc;
			}
		});
	}

	private static Collection<? extends IMerlinObj> promoteSelection(MerlinData data, Set<IMerlinObj> objs) {
		Set<IMerlinObj> adds = new LinkedIdentityHashSet<>();
		List<IMerlinObj> rems = new ArrayList<>();
		Set<IMerlinObj> parents = new LinkedIdentityHashSet<>();
		while (true) {
			for (IMerlinObj obj : objs) {
				if (adds.contains(obj))
					continue;
				Object parent = data.hierarchy.getParent(obj);
				if (parent instanceof IMerlinObj)
					parents.add((IMerlinObj) parent);
			}
			for (IMerlinObj obj : parents) {
				if (containsAncestor(adds, objs, data, obj))
					continue;
				if (objs.containsAll(data.hierarchy.getChildren(obj))) {
					adds.add(obj);
					rems.addAll((Collection) data.hierarchy.getChildren(obj));
				}
			}
			if (adds.isEmpty() && rems.isEmpty())
				break;
			objs.removeAll(rems);
			objs.addAll(adds);
			adds.clear();
			rems.clear();
			parents.clear();
		}
		return objs;
	}

	private static boolean containsAncestor(Set<IMerlinObj> adds, Set<IMerlinObj> objs, MerlinData data, Object obj) {
		while (obj instanceof IMerlinObj) {
			if (adds.contains(obj) || objs.contains(obj))
				return true;
			obj = data.hierarchy.getParent(obj);
		}
		return false;
	}

	private static void flattenRoots(MerlinData data, Set<IMerlinObj> objs) {
		// Additions and removals are gathered in lists and applied after the loop, so the set is
		// never changed while it is being iterated.
		List<IMerlinObj> adds = new ArrayList<>();
		List<IMerlinObj> rems = new ArrayList<>();
		for (IMerlinObj obj : objs)
			flattenRoots(data, obj, adds, rems);
		objs.removeAll(rems);
		objs.addAll(adds);
	}

	/**
	 * Returns true when obj was a root composite and was replaced by its members; the recursion
	 * also unwraps a root composite nested inside another, such as a Floor under a top-level child
	 * of data, so only non-root descendants reach adds.
	 */
	private static boolean flattenRoots(MerlinData data, IMerlinObj obj, List<IMerlinObj> adds, List<IMerlinObj> rems) {
		if (!(obj instanceof Composite))
			return false;
		Composite<? extends IMerlinObj> comp = (Composite<?>) obj;
		if (!isDuplicateRoot(data, comp))
			return false;
		rems.add(obj);
		for (IMerlinObj child : comp.getMembers())
			if (!flattenRoots(data, child, adds, rems))
				adds.add(child);
		return true;
	}

	private static boolean isDuplicateRoot(MerlinData data, Composite<?> obj) {
		// A composite counts as a root when it is a Floor or a direct child of data.
		return obj instanceof Floor || data.getChildren().contains(obj);
	}

	/**
	 * Elevator doors and rooms are removed from the selection; copyElevator clones and transforms
	 * them as part of their whole elevator.
	 */
	private static void modifySelElevatorComponents(MerlinData data, Set<IMerlinObj> objs) {
		List<IMerlinObj> rems = new ArrayList<>();
		rems.addAll(theUtil.filter(objs, ElevatorDoor.class));
		rems.addAll(theUtil.filter(objs, ElevatorRoom.class));
		objs.removeAll(rems);
	}

	/**
	 * Returns one list of top-level copies per TransformInfo, or an empty list when numCopies is 0
	 * and the objects are moved in place.
	 */
	public static List<List<IMerlinObj>> transform(MerlinApp app, MerlinData data, Consumer<? super EgressRoom> roomOp,
			Collection<? extends IMerlinObj> objs, int numCopies, TransformInfo... infos) {
		return transformImpl(app, data, roomOp, objs, numCopies, infos);
	}

	public static int getSubtractOptions(TransformInfo... infos) {
		// Example: for two infos where the second contains a scaling step, allMatch fails and the
		// result is 0; the flag is set only when no info contains scaling.
		int subOptions = 0;
		if (Stream.of(infos).map(info -> info.xform)
				.allMatch(xform -> TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER) == null))
			subOptions |= SubtractAction.OPT_EXCLUDE_SUBTRACT_COMPONENTS;
		return subOptions;
	}

	private static List<List<IMerlinObj>> transformImpl(MerlinApp app, MerlinData data,
			Consumer<? super EgressRoom> roomOp, Collection<? extends IMerlinObj> objs, int numCopies,
			TransformInfo... infos) {
		// Either numCopies is 0 with exactly one info (move in place), or there is one info per
		// copy.
		assert numCopies == 0 && infos.length == 1 || infos.length == numCopies;
		int subOptions = getSubtractOptions(infos);
		if (numCopies == 0) {
			/**
			 * Transform not a copy. For each geom src, apply the transform, then subtract
			 */
			Undo.insertUndoEntry_restore(data, MerlinUtil.flatten(objs, IRestorable.class));
			TransformInfo info = infos[0];
			List<EgressRoom> rooms = new ArrayList<>();
			for (IMerlinGeomSrc geomSrc : getGeom(data, objs)) {
				geomSrc.transform(info);
				if (geomSrc instanceof EgressRoom)
					rooms.add((EgressRoom) geomSrc);
			}
			// Only the moved EgressRooms are passed to subtraction; other geometry is transformed
			// but not subtracted.
			SubtractAction.subtract(app, data, subOptions, roomOp, rooms);
			FloorSortActions.updateComponentFloors(data, FloorSortActions.getSortableObjs(data, objs));
			return Collections.emptyList();
		}
		// A separate set lets modifyCopyObjs add behaviors and remove their members without
		// changing the caller's collection.
		Set<IMerlinObj> copyObjs = new LinkedIdentityHashSet<>(objs);
		Predicate<IMerlinObj> isValidTransformTarget = modifyCopyObjs(data, copyObjs);
		List<List<IMerlinObj>> copyParents = new ArrayList<>(numCopies);
		int n = 0;
		for (TransformInfo info : infos) {
			// The clones map is new for each info, so fixRefs for one copy set maps references
			// only to objects made in that same pass.
			Map<IMerlinObj, IMerlinObj> clones = new LinkedIdentityHashMap<>();
			List<IMerlinObj> copyParentsList = new ArrayList<>(objs.size());
			copyParents.add(copyParentsList);
			n++;
			// n counts from 1, so the first copy set is named with 1, the second with 2, and so
			// on.
			String suffix = String.format(Intl.intl("_%s"), n);
			for (IMerlinObj obj : copyObjs) {
				IMerlinObj copy = copy(data, clones, info, isValidTransformTarget, obj);
				// An object whose copy is the same instance is not renamed or added to the parent
				// again.
				if (copy == obj)
					continue;
				renameCopy(copy, suffix);
				Composite<?> parent = (Composite<?>) data.hierarchy.getParent(obj);
				// The delete entry lets undo remove the copy that is added on the next line.
				Undo.insertUndoEntry_delete(data, parent, copy);
				parent.add((ICompElement) copy);
				copyParentsList.add(copy);
			}
			// References are repaired only after every object in this pass has been cloned,
			// because a copy may refer to an object that is cloned later in the loop.
			fixRefs(copyObjs, clones);
			for (EgressRoom copy : MerlinUtil.flatten(copyParentsList, EgressRoom.class))
				copy.setColor(theUtil.newRandomColor());
		}

		// Floor assignments are updated once for the copies from all passes together.
		List<IEgressComp> selObjs = new ArrayList<>();
		for (List<IMerlinObj> copyObjList : copyParents)
			selObjs.addAll(FloorSortActions.getSortableObjs(data, copyObjList));
		FloorSortActions.updateComponentFloors(data, selObjs);
		/**
		 * Subtract copies sets from each other.
		 */
		// q: should this STOP copying when a room is eaten? alternatively, if we do eat
		// selected rooms, maybe we should select the eaten parts?
		for (int i = 0; i < copyParents.size(); i++) {
			// Pass i takes the rooms of copy set i plus all later sets; with 3 copies, pass 0 uses
			// sets 0 to 2, pass 1 uses sets 1 and 2, and pass 2 uses set 2 alone.
			List<IMerlinObj> comps = new ArrayList<>(copyParents.get(i));
			for (int x = i + 1; x < copyParents.size(); x++)
				comps.addAll(copyParents.get(x));
			Collection<EgressRoom> subtractRooms = MerlinUtil.flatten(comps, EgressRoom.class);
			subtractRooms.forEach(roomOp);
			SubtractAction.subtract(app, data, subOptions, roomOp, subtractRooms);
		}
		// The selection is replaced by the copies that still have a parent, so a copy detached
		// during subtraction is not selected.
		data.selection.clear();
		for (List<IMerlinObj> copy : copyParents)
			for (IMerlinObj obj : copy)
				if (data.hierarchy.getParent(obj) != null)
					data.selection.select(obj);
		return copyParents;
	}

	/**
	 * Appends suffix to a named object; a Composite gets only its own name changed, while any
	 * other object also passes the suffix down to its children.
	 */
	private static void renameCopy(IMerlinObj copy, String suffix) {
		if (copy instanceof INamed) {
			String oldName = ((INamed) copy).getName();
			String newName = oldName + suffix;
			((INamed) copy).setName(newName);
		}
		if (!(copy instanceof Composite))
			for (IMerlinObj child : copy.getChildren())
				renameCopy(child, suffix);

	}

	/**
	 * Elevators, queue paths and path nodes are tested first, so they get their own copy rules
	 * before the general branches; every result is recorded in clones under its original.
	 */
	@SneakyThrows
	private static IMerlinObj copy(MerlinData data, Map<IMerlinObj, IMerlinObj> clones, TransformInfo info,
			Predicate<IMerlinObj> isValidTransformTarget, IMerlinObj obj) {
		IMerlinObj copy;
		if (obj instanceof Elevator)
			copy = copyElevator((Elevator) obj, info, clones);
		else if (obj instanceof QueuePath)
			copy = copyQueuePath(data, (QueuePath) obj, info, clones);
		else if (obj instanceof QueuePathNode)
			copy = copyQueuePathNode(data, (QueuePathNode) obj, info);
		else if (obj instanceof Composite) {
			Composite<?> src = (Composite<?>) obj;
			// The composite is cloned, emptied and refilled with recursively copied members, so
			// each member is itself transformed and registered in clones.
			src = src.clone();
			src.clear();
			for (ICompElement child : ((Composite<?>) obj).getMembers())
				((Composite<ICompElement>) src).add((ICompElement) copy(data, clones, info, isValidTransformTarget, child));
			copy = src;
		} else if (obj instanceof IMerlinGeomSrc) {
			IMerlinGeomSrc src = (IMerlinGeomSrc) obj.clone();
			// Geometry rejected by the predicate, namely behavior actions outside the copied set,
			// is cloned but left where it is.
			if (isValidTransformTarget.test(obj))
				src.transform(info);
			copy = (IMerlinObj) src;
		} else
			copy = (IMerlinObj) obj.clone();
		clones.put(obj, copy);
		return copy;
	}

	/**
	 * Re-anchors a transformed point node: it searches for a room along a vertical segment from
	 * 1e-06 above to 1e-06 below the point, takes that room and its face normal, or falls back to
	 * no room with a +Z normal; nodes whose geometry is not a Point keep their clone's location.
	 */
	private static QueuePathNode copyQueuePathNode(MerlinData data, QueuePathNode obj, TransformInfo info) {
		QueuePathNode node = obj.clone();
		IGeomNode transform = node.getGeom().transform(info);
		if (transform.getLocalGeom() instanceof Point) {
			Point3d p = ((Point) transform.getLocalGeom()).loc;
			GeomUtil.FindResult findRoom = GeomUtil.findRoom(data, new Point3d(p.x, p.y, p.z + 1e-06),
					new Point3d(p.x, p.y, p.z - 1e-06), 1);
			if (findRoom != null)
				node.setLocation(findRoom.room, findRoom.faceNormal, p);
			else
				node.setLocation(null, GeomConstants.VEC3D_ZPOS, p);
		}
		return node;
	}

	private static QueuePath copyQueuePath(MerlinData data, QueuePath src, TransformInfo info,
			Map<IMerlinObj, IMerlinObj> clones) {
		// The path is emptied and refilled with node copies, and each node is registered in clones
		// so that references to it can be repaired.
		QueuePath path = src.clone();
		path.clear();
		for (QueuePathNode node : src.getMembers(QueuePathNode.class)) {
			QueuePathNode copy = copyQueuePathNode(data, node, info);
			clones.put(node, copy);
			path.add(copy);
		}
		return path;
	}

	@SuppressWarnings("deprecation")
	private static Elevator copyElevator(Elevator src, TransformInfo info, Map<IMerlinObj, IMerlinObj> clones) {
		// Each room and its ElevatorDoor doors are cloned and transformed; cloneRoomDict maps old
		// rooms to new so that the discharge room, initial room and level priority point at the
		// copies.
		Elevator copy = src.clone();
		Map<ElevatorRoom, ElevatorRoom> cloneRoomDict = new LinkedIdentityHashMap<>();
		for (ElevatorRoom origRoom : src.getMembers(ElevatorRoom.class)) {
			ElevatorRoom newRoom = origRoom.clone(true, true, clones);
			newRoom.transform(info);
			for (ElevatorDoor door : MerlinUtil.filter(newRoom.getDoors(), ElevatorDoor.class))
				door.transform(info);
			cloneRoomDict.put(origRoom, newRoom);
			clones.put(origRoom, newRoom);
			copy.add(newRoom);
			copy.setLevelData(newRoom, src.getLevelData(origRoom));
		}
		copy.setDischargeRoom(cloneRoomDict.get(src.getDischargeRoom()));
		copy.setInitRoom(cloneRoomDict.get(src.getInitRoom()));
		// Level priority is rebuilt only when the source has one; otherwise the copy keeps what
		// the clone carried.
		if (!src.getLevelPriority().isEmpty()) {
			List<ElevatorRoom> rooms = src.getLevelPriority();
			List<ElevatorRoom> clonedRooms = new ArrayList<>(rooms.size());
			for (ElevatorRoom room : rooms)
				clonedRooms.add(cloneRoomDict.get(room));
			copy.setLevelPriority(clonedRooms);
		}
		return copy;
	}

	/**
	 * Finds behaviors in the active scenario that reference copied objects and keeps those that
	 * getCopyBehavior accepts; each kept behavior is then copied whole. The returned predicate
	 * rejects the unselected geometry actions of kept behaviors, so copy leaves them
	 * untransformed.
	 */
	private static Predicate<IMerlinObj> modifyCopyObjs(MerlinData data, Set<IMerlinObj> copyObjs) {
		IdentityHashSet<IMerlinObj> excludes = new IdentityHashSet<>();
		Set<Behavior> behaviors = new LinkedIdentityHashSet<>();
		Dependencies.getObjReferences(data, MerlinDepSnapshot.ACTIVE_SCENARIO, copyObjs, Behavior.class,
				Predicates.alwaysTrue(), (parent, link, child) -> behaviors.add((Behavior) child));
		if (!behaviors.isEmpty()) {
			// Flattening lets objects inside a selected composite count as selected.
			Set<IMerlinObj> selCopy = new LinkedIdentityHashSet<>(MerlinUtil.flatten(copyObjs, IMerlinObj.class));
			for (Iterator<Behavior> iter = behaviors.iterator(); iter.hasNext();) {
				Behavior b = iter.next();
				if (getCopyBehavior(b, selCopy)) {
					getExcludeCopyObjs(b, selCopy, excludes);
				} else {
					iter.remove();
				}
			}
			for (Behavior b : behaviors)
				copyObjs.removeAll(b.getDeepMembers(IMerlinObj.class));
			copyObjs.addAll(behaviors);
		}
		return Filters.reject(excludes);
	}

	/**
	 * A behavior is copied when it is selected itself, or when any deep action targets a selected
	 * elevator, room, occupant target or exit door, or is a selected geometry action; each Goto
	 * branch continues, so the geometry test is not applied to those actions.
	 */
	private static boolean getCopyBehavior(Behavior b, Set<? extends IMerlinObj> selCopy) {
		if (selCopy.contains(b))
			return true;
		for (IBehaviorAction action : b.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof GotoElevators) {
				for (Elevator e : ((GotoElevators) action).getElevators()) {
					if (selCopy.contains(e))
						return true;
				}
				continue;
			}
			if (action instanceof GotoRooms) {
				for (IEgressOccupiable room : ((GotoRooms) action).getRooms()) {
					if (selCopy.contains(room))
						return true;
				}
				continue;
			}
			if (action instanceof GotoOccTarget) {
				for (OccTarget target : ((GotoOccTarget) action).get(GotoOccTarget.PROP_TARGETS))
					if (selCopy.contains(target))
						return true;
				continue;
			}
			if (action instanceof GotoExits) {
				for (EgressDoor door : ((GotoExits) action).get(GotoExits.PROP_EXITS))
					if (selCopy.contains(door))
						return true;
				continue;
			}
			if (action instanceof IMerlinGeomSrc && selCopy.contains(action))
				return true;
		}
		return false;
	}

	private static void getExcludeCopyObjs(Behavior b, Set<? extends IMerlinObj> selCopy, Set<IMerlinObj> excludes) {
		for (IBehaviorAction action : b.getDeepMembers(IBehaviorAction.class)) {
			// Geometry actions of the behavior that were not selected go into excludes and keep
			// their original position in the copy.
			if (action instanceof IMerlinGeomSrc && !selCopy.contains(action))
				excludes.add(action);
		}
	}

	/**
	 * For each flattened original that has a copy, rewrites the references held by that copy to
	 * point at copies from the same pass.
	 */
	private static void fixRefs(Collection<? extends IMerlinObj> origObjs, Map<IMerlinObj, IMerlinObj> clones) {
		for (IMerlinObj origObj : MerlinUtil.flatten(origObjs, IMerlinObj.class)) {
			IMerlinObj newObj = clones.get(origObj);
			if (newObj == null)
				continue;
			if (newObj instanceof EgressAgent)
				fixRefs(clones, (EgressAgent) newObj);
			else if (newObj instanceof Behavior)
				fixRefs(clones, (Behavior) newObj);
			else if (newObj instanceof OccSourceObj)
				fixRefs(clones, (OccSourceObj) newObj);
		}
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> clones, OccSourceObj newObj) {
		// The component is repointed only when its copy is an IEgressComp; otherwise the reference
		// to the original stays.
		IEgressComp component = newObj.getComponent();
		if (component != null) {
			IMerlinObj copy = clones.get(component);
			if (copy instanceof IEgressComp)
				newObj.set(OccSourceObj.PROP_COMPONENT, (IEgressComp) copy);
		}
		Map<IMerlinObj, Double> wts = ((IUrn) newObj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights();
		// The weight map is copied only once a key has a Behavior copy, and the weight moves with
		// it; example: {B1: 0.3, B2: 0.7} with only B1 copied becomes {B2: 0.7, B1': 0.3}.
		Map<IMerlinObj, Double> newWts = null;
		for (Map.Entry<IMerlinObj, Double> entry : wts.entrySet()) {
			IMerlinObj copy = clones.get(entry.getKey());
			if (copy instanceof Behavior) {
				if (newWts == null)
					newWts = new LinkedIdentityHashMap<>(wts);
				newWts.remove(entry.getKey());
				newWts.put((Behavior) copy, entry.getValue());
			}
		}
		if (newWts != null)
			newObj.set(OccSourceObj.PROP_BEHAVIOR_DIST, UrnUtil.newUrn((Map) newWts));
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> clones, EgressAgent newObj) {
		// The agent's behavior is swapped only when a copy of it was made; otherwise the copied
		// agent keeps the original behavior.
		Behavior b = newObj.getBehavior();
		IMerlinObj copy = clones.get(b);
		if (copy instanceof Behavior)
			newObj.setBehavior((Behavior) copy);
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> clones, Behavior newObj) {
		// Each action's target set is passed through fixSetRefs, so targets that were copied are
		// replaced and the others stay as they are.
		for (IBehaviorAction action : newObj.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof GotoExits) {
				GotoExits a = (GotoExits) action;
				Set<EgressDoor> exits = fixSetRefs(clones, a.get(GotoExits.PROP_EXITS), EgressDoor.class);
				a.set(GotoExits.PROP_EXITS, exits);
			}
			if (action instanceof GotoElevators) {
				GotoElevators a = (GotoElevators) action;
				a.setElevators(fixSetRefs(clones, a.getElevators(), Elevator.class));
				continue;
			}
			if (action instanceof GotoRooms) {
				GotoRooms a = (GotoRooms) action;
				a.setRooms(fixSetRefs(clones, a.getRooms(), IEgressOccupiable.class));
				continue;
			}
			if (action instanceof GotoOccTarget) {
				GotoOccTarget a = (GotoOccTarget) action;
				Set<OccTarget> targets = fixSetRefs(clones, a.get(GotoOccTarget.PROP_TARGETS), OccTarget.class);
				a.set(GotoOccTarget.PROP_TARGETS, targets);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Set<T> fixSetRefs(Map<IMerlinObj, IMerlinObj> clones, Set<T> orig, Class<T> cls) {
		if (containsAny(clones.keySet(), orig)) {
			Set<T> out = new LinkedIdentityHashSet<>(orig.size());
			for (T obj : orig) {
				IMerlinObj mapped = clones.get(obj);
				if (cls.isInstance(mapped))
					obj = (T) mapped;
				out.add(obj);
			}
			return out;
		}
		return orig;
	}

	private static <T> boolean containsAny(Set<T> set, Collection<?> objs) {
		// An empty clones map can match nothing, so the loop over objs is skipped.
		if (set.isEmpty()) {
			return false;
		}
		for (Object o : objs) {
			if (set.contains(o)) {
				return true;
			}
		}
		return false;
	}
}
