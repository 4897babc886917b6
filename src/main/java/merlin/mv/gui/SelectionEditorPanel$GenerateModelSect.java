/*
 * Shows a single button for the generate-model-from-BIM action, placed alone in one row; the
 * constructor flag picks either its global or its context hook.
 */
package merlin.mv.gui;

import javax.swing.JButton;

import merlin.actions.floorextract.GenerateModelFromBIM;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$GenerateModelSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -4666497424727293639L;

	public SelectionEditorPanel$GenerateModelSect(boolean isGlobalButton) {
		super();
		
		JButton btn = null;
		if (isGlobalButton) {
			btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
		}
		else {
			btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
		}
		
		GridBagHelper h = new GridBagHelper(this);
		h.addRow(btn, 1.0, 0);
	}
}
