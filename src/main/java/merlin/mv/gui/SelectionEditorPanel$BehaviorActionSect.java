package merlin.mv.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import merlin.Intl;
import merlin.data.ICompElement;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.theUtil;

/** This sect is responsible for any Behavior Action specific goodness.  Currently this isn't much. */
@SuppressWarnings("serial")
class SelectionEditorPanel$BehaviorActionSect extends SelectionEditorPanel$ABehaviorSect {
	private static final long serialVersionUID = 6028576008727991985L;
	/** Available actions. */
	private final Collection<guiAction> d_availActions;
	/** Label of the attached drop down button -- used to set the tooltip message. */
	private final guiLabel d_addLbl;
	/** A record the short descriptions of the actions -- used to restore the message after disabling them. */
	private final Map<guiAction, String> d_shortDescs;
	/** The button. */
	private final DropDownButton d_button;

	/** [constructor] Given a set of available actions, initialize the sect with a drop down button that allows the selection of new actions. */
	public SelectionEditorPanel$BehaviorActionSect(final guiAction... actions) {
		// Null entries are dropped, so the loops below never see a null action.
		d_availActions = theUtil.filter(Arrays.asList(actions), action -> action != null);
		d_button = new DropDownButton(actions);

		// The original descriptions are recorded before any change, so they can be put back when
		// the actions are re-enabled.
		d_shortDescs = new HashMap<>(d_availActions.size());
		for (final guiAction action : d_availActions) {
			d_shortDescs.put(action, (String) action.getValue(Action.SHORT_DESCRIPTION));
		}

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;
		d_addLbl = new guiLabel(Intl.intl("Add Action:"));
		h.addRow(d_addLbl, d_button);
	}

	@Override
	protected void updateBinding(final Collection<ICompElement> objs) {
		super.updateBinding(objs);

		// Editable only with exactly one behavior and at most one action selected.
		setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);
		// A disabled section leaves the actions untouched. They are re-enabled and their
		// descriptions restored only here.
		if (isEnabled()) {
			d_availActions.stream().forEach(action -> {
				action.setEnabled(true); // re-enable the action and restore its original description
				action.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(action));
			});
		}

		// With no action selected, a new action is added. Otherwise it is inserted after the
		// current one.
		if (d_actions.isEmpty()) {
			d_addLbl.setToolTipText(Intl.intl("Add a new action."));
		}
		else {
			d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
		}
	}
}
