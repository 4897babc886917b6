/*
 * Removes extra vertices from the selected rooms that allow modification, in two phases. First, a
 * cancellable long read task asks each room for a cleaned model, keeps only the models that
 * differ, and counts the vertices removed. Then, under a write lock and in one undo frame, each
 * changed room gets its new geometry. The count is reported to the user afterwards, even when it
 * is zero.
 */
package merlin.actions.geomops;

import static merlin.Intl.intl;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CleanupRooms extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(),
	intl("Remove extra vertices...,-,Remove extra vertices on unused edges."));
	
	/**
	 * Returns the deep-selected rooms minus any whose modifications are not allowed; those are
	 * skipped without notice.
	 */
	protected Set<EgressRoom> getValidRooms(MerlinData data)
	{
		return theUtil.filter(data.selection.getDeepSelected(EgressRoom.class), EgressRoom::getModificationsAllowed);
	}
	
	public CleanupRooms()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData d = MerlinApp.getApp().getData();
		setEnabled(d.selection.isExclusive(EgressRoom.class));
	}
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		TaskProgress prog = new TaskProgress();
		
		final Map<EgressRoom, Model> newMdls = new LinkedIdentityHashMap<>();
		
		// Begin long-running task and show a progress dialog.
		Optional<Nullable<Integer>> _rmx = execLongReadTaskNoThrowOpt(app.getMainFrame(), data, intl("Removing Extra Vertices"), prog, () ->
		{
			int rmx = 0;
			for (EgressRoom r : getValidRooms(data))
			{
				prog.check();
				// A different Model instance from cleanup marks a changed room; the same reference
				// means there is nothing to apply.
				Model old = r.getModel(), _new = r.cleanup(old);
				if (_new != old)
				{
					// Only net reductions count. For example, 12 vertices cleaned to 9 adds 3,
					// while a model that gains vertices is still applied but adds nothing.
					if (_new.getVerts().size() < old.getVerts().size())
						rmx += old.getVerts().size() - _new.getVerts().size();
					newMdls.put(r, _new);
				}
			}
			// A final progress check before the count is returned.
			prog.check();
			return rmx;
		});
		
		// Return if cancelled or failed.
		if (_rmx.isEmpty())
			return;
		
		// Only apply changes if modifications were made.
		if (!newMdls.isEmpty())
		{
			// Get a hard lock for writing data.
			try (WriteLock lock = data.lockWrite())
			{
				// Begin a new undo/redo "frame".
				Undo.begin(intl("Remove Extra Vertices"));
				
				for (Map.Entry<EgressRoom, Model> e : newMdls.entrySet())
				{
					EgressRoom r = e.getKey();
					Model _new = e.getValue();
					// The restore entry is recorded before setGeom so that undo can bring back the
					// old geometry.
					Undo.insertUndoEntry_restore(data, r);
					r.setGeom(new EgressModelGeom(_new));
				}
				
				// Complete the undo stack frame.
				Undo.end(data);
			}
		}
		
		// Reached whenever the task finished, so a selection with nothing to clean reports zero.
		JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(intl("Vertices removed: %d"), _rmx.get().val),
				intl("Removed Vertices"), JOptionPane.INFORMATION_MESSAGE);
	}
}
