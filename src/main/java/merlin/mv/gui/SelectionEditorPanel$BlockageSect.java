/*
 * Editor section for blockages holding only the shared speed-modifier rows, which addSpeedModifier
 * places in an inner grid-bag panel that fills the section's center.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

class SelectionEditorPanel$BlockageSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -5590512196812592313L;

	public SelectionEditorPanel$BlockageSect() {
		guiPanel pnl = new guiPanel( new GridBagLayout());
		GridBagHelper gpb = new GridBagHelper(pnl);
		gpb.rowSpace = 1;

		SelectionEditorPanel.addSpeedModifier(this, gpb);

		setLayout(new BorderLayout());
		add(pnl, BorderLayout.CENTER);
	
	}
}
