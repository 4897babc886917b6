/*
 * Creates a door along each outer edge of the selected egress rooms that no existing door, or
 * earlier edge, already covers. It gathers the doors in a long read task with progress, then
 * inserts each room's doors right after that room in its parent. The inserts happen under the
 * write lock as a single undo step. The menu entry is enabled only when the "preview" system
 * property is set and at least one room is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.UnorderedPair;
import merlin.data.egress.geom.EgressDoor$DoorGeom;

public class AddDoorsForRoomEdges extends AMerlinOp implements IEventObserver
{
	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	public static final boolean ENABLED = System.getProperty("preview") != null;
			
	public static final UIHook UI_HOOK = new UIHook(new AddDoorsForRoomEdges(), Intl.intl("Create Doors for All Room Edges"));

	public AddDoorsForRoomEdges()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override public void update(Events events)
	{
		final MerlinData data = MerlinApp.getApp().getData();
		// Both conditions are needed: without the property the action stays disabled even with
		// rooms selected.
		setEnabled(ENABLED && !data.selection.flatten(EgressRoom.class).isEmpty());
	}

	@Override public void run(final MerlinApp app, final MerlinData data)
	{
		// doors gathered under the read lock, inserted later under the write lock
		class EdgeResult
		{
			final Map<Composite,List<EgressDoor>> newDoors;
			final List<Runnable> insertions;

			EdgeResult(final Map<Composite,List<EgressDoor>> newDoors, final List<Runnable> insertions)
			{
				this.newDoors = newDoors;
				this.insertions = insertions;
			}
		}

		final TaskProgress progress = new TaskProgress();

		try
		{
			// If the task is cancelled, the CancellationException is caught below and the action
			// ends. The write phase has not started then, so the model is untouched.
			final EdgeResult results = execLongReadTaskNoThrow(app.getMainFrame(), data, Intl.intl("Creating Doors"), progress, () ->
			{
				final Map<Composite,List<EgressDoor>> newDoors = new LinkedIdentityHashMap<>();
				final List<Runnable> insertions = new ArrayList<>();
				final Set<UnorderedPair<Point3d, Point3d>> pointSet = new HashSet<>();
				// add all existing door end points to the set of 'seen' end points
				final BiFunction<Point3d,Point3d,Boolean> fnAddPoint = (p1, p2) ->
				{
					// Rounding to six decimals lets near-identical coordinates hash equal, and the
					// unordered pair treats A-B and B-A as one segment. An existing door from
					// (1,0,0) to (0,0,0) therefore blocks an edge from (0,0,0) to (1,0,0).
					Point3d po1 = Util3D.round(p1, 6), po2 = Util3D.round(p2, 6);
					// A zero-length segment returns false, so no door is ever made for it.
					if (po1.epsilonEquals(po2, 1e-6))
					{
						System.out.println("bad edge");
						return false;
					}
					// The set's add returns false if the segment was already recorded. This also
					// keeps two rooms that share an edge from both getting a door there.
					return pointSet.add(new UnorderedPair<>(po1, po2));
				};
				for (final EgressDoor door : data.floors.flatten(EgressDoor.class))
				{
					EgressDoor$DoorGeom fp = door.getDoorGeom();

					// A door's boundary holds one segment, or two when it has four points. Both
					// are marked as seen.
					fnAddPoint.apply(fp.d_boundary[0], fp.d_boundary[1]);
					if (fp.d_boundary.length == 4)
						fnAddPoint.apply(fp.d_boundary[2], fp.d_boundary[3]);
				}

				final Collection<EgressRoom> rooms = new ArrayList<>(data.selection.flatten(EgressRoom.class));

				// One progress step per room.
				progress.reset(rooms.size());

				for (final EgressRoom room : rooms)
				{
					progress.incrementAndCheck();

					final Composite parent = (Composite) data.hierarchy.getParent(room);

					final List<EgressDoor> doors = new ArrayList<>();
					final Model model = room.getModel();
					// Numbering restarts for each room, giving names such as "<room>_door1",
					// "<room>_door2".
					int doorIndex = 1;
					// for all edges, add if:
					// -only adjacent to one face (on the perimeter) and not an internal edge of that face
					// -segment not already seen (in 'pointSet') (existing doors loaded into 'pointSet')
					for (final Edge edge : (Collection<Edge>) (Collection) model.getEdges())
					{
						// Only perimeter edges qualify: exactly one adjacent face, not internal to
						// that face, and not yet seen. The seen check is last, so only edges that
						// pass the first two tests are recorded.
						if (edge.faces.size() == 1 && !((Face) edge.faces.get(0)).isInternalEdge(edge) && fnAddPoint.apply(edge.v1.loc, edge.v2.loc))
						{
							// create a door for this edge
							final String doorName = String.format("%s_door%d", room.getName(), doorIndex++);
							final LineSeg bottomPoly = new LineSeg(edge.v1.loc, edge.v2.loc);
							final EgressDoor door = new EgressDoor(doorName, false, null, null, new EgressDoor$DoorGeom(null, null, bottomPoly, bottomPoly, new Point3d[] {bottomPoly.p1, bottomPoly.p2}, null, true));
							doors.add(door);
							newDoors.computeIfAbsent(parent, k -> new ArrayList<>()).add(door);
						}
					}
					// The insert is deferred until the write lock is held. The room's index is
					// looked up when it runs, so inserts made earlier in the same parent are
					// accounted for.
					final Runnable insertion = () ->
					{
						int roomIndex = parent.indexOf(room);
						assert roomIndex != -1;
						// Places the room's doors directly after the room.
						parent.insert(doors, roomIndex + 1);
					};
					insertions.add(insertion);
				}
				return new EdgeResult(newDoors, insertions);
			});
			

			try (MerlinData.WriteLock dummy = data.lockWrite())
			{
				Undo.begin(Intl.intl("Create Doors"));
				results.insertions.forEach(Runnable::run);
				// Each parent gets delete undo entries for all of its new doors, so undo removes
				// them.
				results.newDoors.forEach((parent, doors) -> Undo.insertUndoEntry_delete(data, parent, doors));
				Undo.end(data);
			}
		}
		catch (final CancellationException ex)
		{
		}
	}
}
