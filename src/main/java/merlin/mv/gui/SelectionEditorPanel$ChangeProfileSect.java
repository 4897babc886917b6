/*
 * Edits the profile distribution of change-profile objects in a single labelled row. A
 * DistributionEditor over the data's profiles is linked to the property by a distribution
 * connection that stores edits under the "Set Profile Distribution" action name.
 */
package merlin.mv.gui;

import java.util.Collections;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$ChangeProfileSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 2981898247839210467L;

	public SelectionEditorPanel$ChangeProfileSect(final MerlinData data) {

		// Create editor components
		final DistributionEditor<OccProfile> profile = new DistributionEditor<OccProfile>(data, Intl.intl("Profiles"), data.profiles, OccProfile.class, null);
		// Offers the NO_CHANGE profile as an extra choice besides the listed profiles.
		profile.setExtraObjs((d)-> Collections.singleton(d.profiles.NO_CHANGE));

		addConnection(new SelectionEditorPanel$DistributionConn<>(
			new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST),
			profile, Intl.intl("Set Profile Distribution")));

		new GridBagHelper(this)
			.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, ChangeProfile.PROP_PROFILE_DIST), profile });
	}
}
