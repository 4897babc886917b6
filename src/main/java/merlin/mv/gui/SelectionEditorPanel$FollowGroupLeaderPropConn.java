/*
 * Binds a follow-the-group-leader checkbox to a Boolean element property, and clears the movement
 * group leader whenever the box is unchecked.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.gui.guiMultiStateCheckBox;

public class SelectionEditorPanel$FollowGroupLeaderPropConn extends SelectionEditorPanel$BoolPropConnection {
	/**
	 * Property used to clear the leader; data is passed to Undo.end to close the block.
	 */
	private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
	private MerlinData data;

	public SelectionEditorPanel$FollowGroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, Boolean> p_elemProp,
			CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp, guiMultiStateCheckBox p_cb,
			MerlinData data) {
		super(p_elemProp, p_cb);
		this.leaderProp = leaderProp;
		this.data = data;
	}

	@Override
	public void setProp(Object p_origin, Collection<? extends ICompElement> p_elems, guiMultiStateCheckBox p_cb) {
		// state 2 is the mixed state
		if (p_cb.getState() == 2)
			return;

		boolean b = p_cb.isSelected();

		// Unchecking wraps the leader reset (set to null recursively over the elements) and the
		// Boolean write in one undo block, so a single undo restores both. Checking writes only
		// the Boolean and leaves the leader untouched.
		if (!b) {
			Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, p_elems, null);
			super.setProp(p_origin, p_elems, p_cb);
			Undo.end(data);
		} else {
			super.setProp(p_origin, p_elems, p_cb);
		}
	}
}
