/*
 * Subtracts overlapping rooms from each other. getReplaceMap asks the spatial locator which rooms
 * have bounds near each given room, and builds a map from each room to be cut to the rooms cut out
 * of it. subtract builds that map before pausing data updates. It then runs performSubtract inside
 * an undo group, which is skipped on file load. performSubtract records undo state, can split the
 * results into separate pieces, reports the rooms that survive and deletes rooms left with zero
 * area.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The options are bit flags that can be OR-ed together, e.g. 1|2=3 keeps the given rooms from
 * cutting each other and skips splitting.
 */
public class SubtractAction {
	/**
	 * With this flag, rooms in the passed collection are never reported as near one another, so
	 * only rooms outside it get subtracted.
	 */
	public static final int OPT_EXCLUDE_SUBTRACT_COMPONENTS=1;
	public static final int OPT_NO_SEPARATE_ROOMS          =2;
	public static final int OPT_FILE_LOAD                  =4;
	
	/**
	 * The varargs overloads wrap the array as a list and delegate.
	 */
	public static void subtract(MerlinApp app, MerlinData data, int options, Consumer<? super EgressRoom> separateCallback, EgressRoom... rooms) {
		subtract(app, data, options, separateCallback, Arrays.asList(rooms));
	}
	
	public static void subtract(MerlinApp app, MerlinData data, int options, Consumer<? super EgressRoom> separateCallback, BiConsumer<? super EgressRoom, ? super EgressRoom> moveDoorStairCallback, EgressRoom... rooms) {
		subtract(app, data, options, separateCallback, moveDoorStairCallback, Arrays.asList(rooms));
	}
	
	public static void subtract(MerlinApp app, MerlinData data, int options, Consumer<? super EgressRoom> separateCallback, Collection<EgressRoom> rooms) {
		// Without a door/stair callback, a no-op lambda is passed down.
		subtract(app, data, options, separateCallback, (d,s)->{}, rooms);
	}
	
	public static void subtract(MerlinApp app, MerlinData data, int options, Consumer<? super EgressRoom> separateCallback, BiConsumer<? super EgressRoom, ? super EgressRoom> moveDoorStairCallback, Collection<EgressRoom> rooms) {
		BitOptions opts=new BitOptions(options);
		Map<EgressRoom, List<EgressRoom>> keepersMap=getReplaceMap(app, data, opts, rooms);
		// No near pairs means no undo group is opened and updates are never paused.
		if (keepersMap.isEmpty()) {
			return;
		}
		data.pauseUpdates();
		if (!opts.get(OPT_FILE_LOAD)) {
			Undo.begin(Intl.intl("Subtract"));
		}
		performSubtract(rooms, keepersMap, opts, data, separateCallback, moveDoorStairCallback);
		if (!opts.get(OPT_FILE_LOAD)) {
			Undo.end(data);
		}
		data.resumeUpdates();
	}
	
	/**
	 * Returns a map from each room to be subtracted from to the list of near rooms
	 * that will be subtracted from it.
	 * A room that may not be modified is never used as a key; it is placed in the
	 * list of the near room instead.
	 */
	public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData data, int options, Collection<EgressRoom> rooms) {
		return getReplaceMap(app, data, new BitOptions(options), rooms);
	}
	
	private static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData data, BitOptions opts, Collection<EgressRoom> rooms) {
		/* build near rooms map */
		Set<EgressRoom> excludeIfNearSet=Collections.emptySet();
		if (opts.get(OPT_EXCLUDE_SUBTRACT_COMPONENTS)) {
			// A passed Set is reused as is; any other collection is copied into an identity set,
			// so membership is by reference.
			excludeIfNearSet=(rooms instanceof Set) ? ((Set<EgressRoom>)rooms) : new IdentityHashSet<>(rooms);
		}
		// The linked map keeps insertion order, so rooms are cut in the order they were first
		// found.
		Map<EgressRoom, List<EgressRoom>> nearRoomsMap=new LinkedIdentityHashMap<>(); //enumerate all near pairs
		for (EgressRoom candidate : rooms) {
			for (EgressRoom nearRoom : findNearComponents(data, candidate, excludeIfNearSet)) {
				// By default the near room is the key, and the candidate goes in its list to be
				// cut out of it. If the near room is locked, the two swap, e.g. candidate A near
				// locked B gives key A with list [B].
				EgressRoom subtractClients=candidate, subtractor=nearRoom;
				if (!subtractor.getModificationsAllowed()) { //a room not allowed to be modified will be the client of any case
					subtractClients=nearRoom;
					subtractor=candidate;
				}
				// A key can collect clients from several candidates, so its list grows over the
				// whole loop.
				List<EgressRoom> clients=nearRoomsMap.get(subtractor);
				if (clients==null) {
					clients=new ArrayList<>();
					nearRoomsMap.put(subtractor, clients);
				}
				clients.add(subtractClients);
			}
		}
		return nearRoomsMap;
	}
	
	private static void performSubtract(Collection<EgressRoom> rooms, Map<EgressRoom, List<EgressRoom>> nearRoomsMap, BitOptions opts, MerlinData data, Consumer<? super EgressRoom> separateCallback, BiConsumer<? super EgressRoom, ? super EgressRoom> moveDoorStairCallback) {
		Set<EgressRoom> removeList=new LinkedIdentityHashSet<>();
		for (Map.Entry<EgressRoom, List<EgressRoom>> ent : nearRoomsMap.entrySet()) {
			EgressRoom clientSubtractor=ent.getKey();
			// A key can still be locked when the candidate was locked too; such rooms are left
			// untouched.
			if (!clientSubtractor.getModificationsAllowed()) {
				continue;
			}
			// The state is captured before any sub call, so the undo entry restores the room as it
			// was before this subtraction.
			final Object initialState=clientSubtractor.getRestoreObj();
			boolean changed=false;
			for (EgressRoom nearRoom : ent.getValue()) {
				// The non-short-circuit |= makes every near room get subtracted, even after an
				// earlier one already changed the room.
				changed|=clientSubtractor.sub(nearRoom);
			}
			if (changed) {
				if (!opts.get(OPT_FILE_LOAD)) {
					Undo.insertUndoEntry_restore(data, clientSubtractor, initialState);
				}
				if (!opts.get(OPT_NO_SEPARATE_ROOMS)) {
					SeparateGeom.separate(data, Collections.singleton(clientSubtractor), separateCallback, moveDoorStairCallback);			
				}
				// A room reduced to zero area is queued for deletion and not passed to
				// separateCallback.
				if (clientSubtractor.getRoomArea()==0) {
					/* room was completely subtracted */
					removeList.add(clientSubtractor);
				} else {
					separateCallback.accept(clientSubtractor);
				}
			}
		}
		/* remove rooms that ended up being 100% subtracted from other rooms */
		Delete.headlessDelete(data, removeList, false);
	}

	private static List<EgressRoom> findNearComponents(MerlinData data, IEgressComp candidate, Set<EgressRoom> excluseIfNearSet) {
		// Only bounding boxes are tested, so a listed room may not truly overlap; sub decides the
		// actual effect.
		AABoxTest nearTest=new AABoxTest(candidate.getBounds(), 1e-06);
		List<EgressRoom> nearComps=new ArrayList<>();
		IResult<IDisplayableGeomSrc> nearResult=new IResult<IDisplayableGeomSrc>() {
			@Override public void mark(IDisplayableGeomSrc src, Containment contain) {
				// The containment result is ignored. Any room other than the candidate that is not
				// excluded counts as near.
				if (src instanceof EgressRoom && src!=candidate && !excluseIfNearSet.contains(src)) {
					nearComps.add((EgressRoom)src);
				}
			}};
		data.geomLocation.getLocator().find(nearTest, nearResult, 3);
		return nearComps;
	}


}
