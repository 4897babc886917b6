/*
 * Panel pairing an optional multi-state checkbox with a colour button, reporting and resetting
 * their modified state together.
 */
package merlin.mv.gui;

import javax.swing.JPanel;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiMultiStateCheckBox;

class SelectionEditorPanel$ColorComp extends JPanel implements Modifiable {
	private static final long serialVersionUID = 6756524331734409410L;
	public final guiMultiStateCheckBox checkBox;
	public final ColorButton btn;

	public SelectionEditorPanel$ColorComp(final guiMultiStateCheckBox checkBox, final ColorButton btn) {
		this.checkBox = checkBox;
		this.btn = btn;
	}

	public boolean isModified() {
		// The checkbox may be null, but the button is always dereferenced, so a null button is not
		// supported.
		return ((checkBox != null) && checkBox.isModified()) || btn.isModified();
	}

	public void setModified(final boolean v) {
		if (checkBox != null)
			checkBox.setModified(v);
		btn.setModified(v);
	}
}
