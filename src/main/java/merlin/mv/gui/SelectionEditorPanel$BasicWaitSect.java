/*
 * Builds a section that holds only the wait action mode controls, laid out by
 * SelectionEditorPanel.addWaitActionMode on a new grid helper.
 */
package merlin.mv.gui;

import thunderheadeng.gui.GridBagHelper;

/** Effect editor for a simple Wait action. */
@SuppressWarnings("serial")
class SelectionEditorPanel$BasicWaitSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$BasicWaitSect() {
		SelectionEditorPanel.addWaitActionMode(this, new GridBagHelper(this));
	}
}
