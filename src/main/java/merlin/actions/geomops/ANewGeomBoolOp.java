package merlin.actions.geomops;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Abstract base class for operations that operate on {@link IEgressOccupiable EgressOccupiables}
 * as they do boolean set operations. These operators consume the input objects
 * and replace them with the result.
 */
public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver
{
	/**
	 * Registers for selection changes and evaluates the enabled state right away, so it is correct
	 * before the first event.
	 */
	public ANewGeomBoolOp()
	{
		SelectionObserver.add(this, IEgressOccupiable.class);
		update(null);
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData d = MerlinApp.getApp().getData();
		// A boolean operation needs at least two occupiable objects, matching the check in run.
		setEnabled(d.selection.getDeepSelected(IEgressOccupiable.class).size() >= 2);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<? extends IEgressOccupiable> selRooms = data.selection.getDeepSelected(IEgressOccupiable.class);
		
		// The selection is checked again because it may have changed since the action was enabled.
		if (selRooms.size() < 2)
			return;
		
		// Merging turns stairs and ramps into rooms. Any answer other than Yes, including closing
		// the dialog, cancels the operation.
		if (!data.selection.isDeepEmpty(EgressCorridor.class))
		{
			String msg = intl("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
			if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
					intl("Convert Stairs and Ramps?"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		
		LinkedIdentityHashSet<IEgressComp> newComps = new LinkedIdentityHashSet<>();
		LinkedIdentityHashSet<IEgressOccupiable> consumedObjects = new LinkedIdentityHashSet<>();
		ArrayList<EgressRoom> roomsToClean = new ArrayList<>();
		
		// performOp runs before the write lock is taken. When it reports no change, no lock is
		// taken and no undo frame is opened.
		if (!performOp(selRooms, newComps, consumedObjects, roomsToClean::add))
			return; // There isn't anything to do.
		
		// Get a hard lock for writing data.
		try (WriteLock lock = data.lockWrite())
		{
			// Begin a new undo/redo "frame".
			Undo.begin(getOpName());
			
			// Inserts undo entries for deleting the specified objects.
			Undo.insertUndoEntry_add(data, consumedObjects);
			Delete.headlessDelete(data, consumedObjects, removeContainedObjs());
			
			// The new components are added only after the consumed objects are gone, and the rooms
			// are cleaned up last.
			NewCompUtil.addEgressComps(data, true, newComps);
			EgressRoom.cleanup(data, roomsToClean);
			
			// Complete the undo stack frame.
			Undo.end(data);
		}
	}
	
	protected abstract String getOpName();
	protected abstract boolean removeContainedObjs();
	
	/**
	 * Performs the operation.
	 * @param selected the selected objects
	 * @param newObjs receives the newly created objects
	 * @param consumed receives the objects that are replaced
	 * @param clean receives the rooms to clean up afterwards
	 * @return whether anything was changed
	 */
	protected abstract boolean performOp(Set<? extends IEgressOccupiable> selected,
			Collection<IEgressComp> newObjs, Collection<IEgressOccupiable> consumed,
			Consumer<EgressRoom> clean);
}
