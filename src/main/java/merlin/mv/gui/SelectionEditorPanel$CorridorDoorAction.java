/*
 * Opens a modal dialog to edit one door of the bound corridors. bind stores the selection and
 * release drops it. When the action fires, a CorridorDoorPnl is bound to the selection and shown.
 * After OK, its save runs later on the event thread as one undoable step under a data write lock.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;

/** Launches corridor door editing dialog
 */
class SelectionEditorPanel$CorridorDoorAction implements ActionListener, SelectionEditorPanel$IPropConnection {
	private final Component d_parent;
	private final String d_dlgTitle;
	private final Object d_doorProp;
	/**
	 * Set by bind and cleared by release; the action is a no-op while null.
	 */
	Collection<ICompElement> d_objs;

	public SelectionEditorPanel$CorridorDoorAction(final Component parent, final String dlgTitle, final Object doorProp) {
		d_parent = parent;
		d_dlgTitle = dlgTitle;
		d_doorProp = doorProp;
	}

	public void update(final Events ev) { }

	public void bind(final Collection<ICompElement> objs) {
		d_objs = objs;
	}

	public void release() {
		d_objs = null;
	}

	public void actionPerformed(final ActionEvent ev) {
		if (d_objs == null)
			return;

		// Show dialog
		final SelectionEditorPanel$CorridorDoorPnl pnl = new SelectionEditorPanel$CorridorDoorPnl(d_doorProp);
		pnl.bind(d_objs);
		final guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
		{
			final guiPanel pane = dlg.getDialogPane();
			pane.setLayout(new BorderLayout());
			pane.add(pnl);
		}

		// If OK is pressed, then copy settings to door.
		if (dlg.doModal() == 1) {
			// Modify from the event dispatch thread
			SwingUtilities.invokeLater(()->
				UIHook.run(UIHook.getComponent(ev), "SelectionEditorPane.CorridorDoorAction.actionPerformed", new AMerlinOp() {
					public void run(final MerlinApp app, final MerlinData data) {
						// Undo.begin and Undo.end bracket the save so it undoes as one "Edit Door"
						// step. The write lock is closed by try-with-resources before Undo.end
						// runs.
						Undo.begin(Intl.intl("Edit Door"));
						try (MerlinData.WriteLock lock = data.lockWrite()) {
							pnl.save(data, d_objs);
						}
						Undo.end(data);
					}
				}, 16));
		}
	}

	public void commit() { }
}
