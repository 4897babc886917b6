/*
 * Builds the behavior properties section: an initial-delay distribution, a color button, and a tag
 * field with add and remove buttons, each wired to its property through connections. Whenever the
 * binding is updated, the section is enabled only if d_actions is empty.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.colorscheme.ColorButton;

/** This sect is responsible for behavior attributes that aren't the actions. */
@SuppressWarnings("serial")
class SelectionEditorPanel$BehaviorPropSect extends SelectionEditorPanel$ABehaviorSect {
	private static final long serialVersionUID = -7681869862008053558L;

	public SelectionEditorPanel$BehaviorPropSect() {
		final CompactDistributedValPnl initial_delay = new CompactDistributedValPnl(Intl.intl("Initial Delay"),1);
		addConnection(new SelectionEditorPanel$CurveConn<>(Behavior.PROP_INI_DELAY, initial_delay));

		final SelectionEditorPanel$ColorComp color = new SelectionEditorPanel$ColorComp(null, new ColorButton());
		addConnection(new SelectionEditorPanel$ColorConn(color.btn));

		// getTagControls is given this section's addConnection and getObjects, so the tag controls
		// can register their own connections and read the current objects.
		final SelectionEditorPanel$TagControls tags = SelectionEditorPanel.getTagControls(this::addConnection, this::getObjects);

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;
		h.addRow(SelectionEditorPanel.lblOverride(this, Behavior.PROP_INI_DELAY), initial_delay, 1.0, 0);
		h.addRow(SelectionEditorPanel.lblOverride(this, MerlinData.COLOR), color.btn, 1.0, 0);

		h.add(SelectionEditorPanel.lblOverride(this, MerlinData.TAGS), tags.field, 1.0);
		// The tag field and its add and remove buttons share one row. colSpace is raised to 2
		// before the add button and set back to 1 before the remove button.
		h.colSpace = 2;
		h.add(tags.add);
		h.colSpace = 1;
		h.add(tags.remove);
		h.nextRow();
	}

	@Override
	protected void updateBinding(final Collection<ICompElement> objs) {
		super.updateBinding(objs);

		setEnabled(d_actions.isEmpty());
	}
}
