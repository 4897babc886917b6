/*
 * Edits the behavior distribution of ChangeBehavior elements with a DistributionEditor over the
 * data's behaviors. The editor is linked to ChangeBehavior.PROP_BEHAVIOR_DIST by a distribution
 * connection named "Set Behavior Distribution". It sits in a single row beside that property's
 * override label.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$ChangeBehaviorSect extends SelectionEditorPanel$EditorPanel {

	public SelectionEditorPanel$ChangeBehaviorSect(MerlinData data) {
		final DistributionEditor<Behavior> bde = new DistributionEditor<>(data, Intl.intl("Behaviors"), data.behaviors,
				Behavior.class, null);
		// Adds the NO_CHANGE behavior of whichever MerlinData is given as an extra choice beside
		// the listed behaviors.
		bde.setExtraObjs((Function<MerlinData, Collection<Behavior>>) md -> Collections.singleton(md.behaviors.NO_CHANGE));

		addConnection(new SelectionEditorPanel$DistributionConn<>(new CompElementActions.DefProp<>(
				ChangeBehavior.PROP_BEHAVIOR_DIST), bde, Intl.intl("Set Behavior Distribution")));

		final GridBagHelper pan = new GridBagHelper(this);
		pan.addRow(SelectionEditorPanel.lblOverride(this, ChangeBehavior.PROP_BEHAVIOR_DIST), bde);
	}

	private static final long serialVersionUID = 6525339523451997905L;

}
