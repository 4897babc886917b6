/*
 * Opens a modal, resizable dialog with bounds and occupancy sections for the current selection
 * each time its button is pressed. As a connection it keeps only the elements given to bind and
 * clears them in release, while commit and update do nothing. Each click therefore builds fresh
 * sections and binds them to whatever bind last stored.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.ICompElement;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;

class SelectionEditorPanel$CorridorExtraPnl2$ViewMoreProp implements ActionListener,
		SelectionEditorPanel$IPropConnection {
	private final Component d_parent;
	private Collection<ICompElement> d_objs;
	
	public SelectionEditorPanel$CorridorExtraPnl2$ViewMoreProp(HTMLBtn button) {
		d_parent = button;
		button.addActionListener(this);
	}

	@Override public void actionPerformed(ActionEvent ae) {

		SelectionEditorPanel$BoundsSect boundsPnl = new SelectionEditorPanel$BoundsSect();
		SelectionEditorPanel$RoomInfoSect roomInfoPnl = new SelectionEditorPanel$RoomInfoSect();
			
		// Finds the window that contains the button, so the dialog gets that window as its parent.
		Window dlgComp = 
			SwingUtilities.getWindowAncestor(d_parent);
		
		guiDialog gdlg = new guiDialog(dlgComp, Intl.intl("Stair and Ramp Information"),
				16);
		guiPanel dialogPnl = gdlg.getDialogPane();
		GridBagHelper hlpr = new GridBagHelper(dialogPnl);

		hlpr.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
		hlpr.indent();
		boundsPnl.addToLayout(hlpr);
		hlpr.unindent();
		hlpr.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
		hlpr.indent();
		roomInfoPnl.addToLayout(hlpr);
		
		hlpr.finalizeRows();
		// The sections are bound only after the rows are finalized, using the elements stored by
		// the last bind call; after release this is null.
		boundsPnl.bind(d_objs);
		roomInfoPnl.bind(d_objs);
		
		gdlg.setResizable(true);
		gdlg.doModal();
	}

	@Override public void bind(Collection<ICompElement> objs) {
		d_objs = objs;
	}

	@Override public void commit() {
		// nothing
	}

	@Override public void release() {
		d_objs = null;
	}

	@Override public void update(Events e) {
		// nothing
	}

}
