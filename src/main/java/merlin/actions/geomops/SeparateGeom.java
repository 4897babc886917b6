/*
 * Splits each selected room whose geometry is disjoint into one room per piece. run takes the
 * write lock, shows a wait cursor and calls the static separate method, then cleans up the new
 * rooms. separate works inside one undo frame. It renames the pieces, adds them to the original's
 * parent Composite and passes them to the callbacks. It deletes the replaced originals in one call
 * at the end.
 */
package merlin.actions.geomops;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * A {@link UIHook} that separates disjoint geometry into separate objects.
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(),
			intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another."));
	
	public SeparateGeom()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}
	
	@Override
	public void update(Events e)
	{
		MerlinData d = MerlinApp.getApp().getData();
		// Enabled when any room is deep selected, even one that does not allow modification.
		setEnabled(!d.selection.isDeepEmpty(EgressRoom.class));
	}
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<EgressRoom> rooms = data.selection.getDeepSelected(EgressRoom.class);
		
		if (rooms.isEmpty())
			return;
		
		app.beginWaitCursor();
		
		// Get a hard lock for writing data.
		try (WriteLock lock = data.lockWrite())
		{
			// The set of rooms to clean.
			ArrayList<EgressRoom> roomsToClean = new ArrayList<>();
			
			// Separate the rooms, collecting the new ones for cleanup.
			separate(data, rooms, roomsToClean::add, (r1, r2) -> {});
			
			EgressRoom.cleanup(data, roomsToClean);
		}
		finally
		{
			// The finally block restores the cursor even when separation throws.
			app.endWaitCursor();
		}
	}
	
	public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data,
			Collection<EgressRoom> rooms, Consumer<? super EgressRoom> add)
	{
		// Convenience overload that passes a pair callback which does nothing.
		return separate(data, rooms, add, (r1, r2) -> {});
	}
	
	public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data,
			Collection<EgressRoom> rooms, Consumer<? super EgressRoom> add,
			BiConsumer<? super EgressRoom, ? super EgressRoom> pairOut)
	{
		// This frame is ended at the bottom along with the modified flag, which is set only if
		// some room split.
		Undo.begin(intl("Separate"));
		
		Map<EgressRoom, List<EgressRoom>> map = new LinkedIdentityHashMap<>();
		boolean modified = false;
		for (EgressRoom r : rooms)
		{
			// Rooms that do not allow modification get no map entry, so the returned map holds
			// only the rooms that were attempted.
			if (!r.getModificationsAllowed())
				continue;
			
			List<EgressRoom> separate = r.separate();
			map.put(r, separate);
			
			// A single piece leaves the room as it is. For example, a room of three disjoint parts
			// yields three rooms, three add calls, three pairOut calls with that original, and
			// deletion of the original.
			if (separate.size() > 1)
			{
				// Rename the new rooms.
				RoomUtil.assignSeparatedProps(separate, data.roomNameGen);
				
				// The room's parent must be a Composite; the pieces join that same parent.
				Composite comp = (Composite) data.hierarchy.getParent(r);
				
				// The undo entry is recorded before the pieces are added to the parent.
				Undo.insertUndoEntry_delete(data, comp, separate);
				comp.addAll(separate);
				
				modified = true;
				
				separate.forEach(add);
				
				for (EgressRoom newRoom : separate)
					pairOut.accept(r, newRoom);
			}
		}
		
		// Remove the original objects that were replaced.
		Set<EgressRoom> rmv = map.entrySet().stream().filter(e -> e.getValue().size() > 1)
				.map(e -> e.getKey()).collect(Collectors.toSet());
		// Originals are deleted only after all pieces are placed, and they are chosen from the map
		// entries with more than one piece.
		if (!rmv.isEmpty())
			Delete.headlessDelete(data, rmv, false);
		
		Undo.end(data, modified);
		return map;
	}
}
