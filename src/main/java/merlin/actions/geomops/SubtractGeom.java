/*
 * Subtracts room geometry: one selected EgressRoom is the master, and every other deep-selected
 * room is subtracted from it. The subtracted rooms can then be removed from the model if the user
 * chooses. run asks the user and picks the master, and subtract does all edits under one write
 * lock as one undo step.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Operation which subtracts the last selected geometry from the first/primary
 * selected geometry. The geometry which was subtracted has the option to be
 * deleted afterwards.
 */
public class SubtractGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SubtractGeom(),
			Intl.intl("&Subtract,T,Subtract the Selected Rooms...,Subtract the last selected rooms from the first in the selection."));

	public SubtractGeom() {
		// Registers for selection changes that involve EgressRoom so update re-checks enablement;
		// the update call right after sets the initial state.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	/* (non-Javadoc)
	 * @see thunderheadeng.util.IEventObserver#update(thunderheadeng.util.Events)
	 */
	@Override
	public void update(Events events) {
		setEnabled(MerlinApp.getApp().getData().selection.getDeepSelected(EgressRoom.class).size() >= 2);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<EgressRoom> selection = data.selection.getDeepSelected(EgressRoom.class);
		if(selection.size() < 2)
			return;
		int deleteSelectedCB = JOptionPane.showConfirmDialog(app.getMainFrame(),
				Intl.intl("Would you like to delete the subtracted rooms?"),
				Intl.intl("Delete subtracted rooms?"),
				JOptionPane.YES_NO_CANCEL_OPTION);
		// Cancel, or closing the dialog, gives a value that is neither YES nor NO, so nothing is
		// changed.
		if(!(deleteSelectedCB == JOptionPane.YES_OPTION || deleteSelectedCB == JOptionPane.NO_OPTION))
			return;
		boolean deleteSelected = deleteSelectedCB == JOptionPane.YES_OPTION;
		// The master is whichever room the set's iterator yields first; removing it keeps it from
		// being subtracted from itself.
		EgressRoom master = selection.iterator().next();
		selection.remove(master);
		subtract(data, Arrays.asList(master), selection, deleteSelected);
	}

	private void subtract(MerlinData data,
			Collection<EgressRoom> masters,
			Set<EgressRoom> selSubtracted,
			boolean deleteSelected) {
		selSubtracted.removeAll(masters);
		if(selSubtracted.isEmpty())
			return;

		try (MerlinData.WriteLock tok = data.lockWrite()) {
			Undo.begin(Intl.intl("Subtract"));
			List<EgressRoom> modified = new ArrayList<>();
			for(EgressRoom master : masters) {
				if(!master.getModificationsAllowed())
					continue;
				Undo.insertUndoEntry_restore(data, master, master.getRestoreObj());
				boolean perfmdSub = false;
				for(EgressRoom toSub : selSubtracted) {
					// The non-short-circuit |= makes every room be subtracted even after an
					// earlier sub already reported a change; the master joins modified only if
					// some sub returned true.
					perfmdSub |= master.sub(toSub);
				}
				if(perfmdSub)
					modified.add(master);
			}
			if(deleteSelected) {
				// Recorded before the removals so undo adds the deleted rooms back.
				Undo.insertUndoEntry_add(data, selSubtracted);
				for(EgressRoom toDel : selSubtracted) {
					((Composite)data.hierarchy.getParent(toDel)).remove(toDel);
				}
			}
			EgressRoom.cleanup(data, modified);
			Undo.end(data);
		}
	}


}
