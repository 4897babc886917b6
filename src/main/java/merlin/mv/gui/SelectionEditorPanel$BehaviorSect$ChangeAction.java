/*
 * Handles a click on one of the behavior section's arrow buttons by moving the selection to the
 * action one step left or right within the selected behavior's members. The whole change is
 * recorded as one undoable step. A target position outside the member list is ignored.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;

class SelectionEditorPanel$BehaviorSect$ChangeAction implements ActionListener {
		private final int direction;
		final SelectionEditorPanel$BehaviorSect sect;

		public SelectionEditorPanel$BehaviorSect$ChangeAction( SelectionEditorPanel$BehaviorSect sect, int direction) {
			this.sect = sect;
			this.direction = direction;
		}

		@Override
		public void actionPerformed( ActionEvent e) {
			int curIndex = sect.getActionIndex();
			int newIndex = curIndex + direction;
			// The bound is the full member count, but getAction counts only IBehaviorAction
			// members, so it can return null; the null check below covers that case.
			if (newIndex < 0 || newIndex >= sect.getBehavior().getMembers().size())
				return;
			IBehaviorAction ba = sect.getAction(newIndex);
			if (ba != null) {
				MerlinData data = MerlinApp.getApp().getData();
				Undo.begin(Intl.intl("Select Next Action"));
				// The restore-selection entry is recorded before the selection changes, so undo
				// brings back the previous action.
				Undo.insertUndoEntry_restoreSelection(data);
				data.selection.set(ba);
				Undo.end(data);
			}
		}
	}
