/*
 * Edits the placement spacing and the profile and behavior distributions of an AgentRegionDropper.
 * The two placement radio buttons map to spacing 0 for uniform and 1 for random. Two
 * DistributionEditors over the MerlinData's profiles and behaviors share one observer, which
 * writes every value back when either editor notifies it. updateFromProps and updateToProps share
 * a single-permit semaphore: if loading values into the editors notifies the observer, the write
 * it triggers finds the permit held and is skipped.
 */
package merlin.mv.gui;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

/** 
 * Spacing/Behavior/Profile panel for agent region
 */
class SpacingProfilePanel extends APropEditPanel<AgentRegionDropper> {
	private static final long serialVersionUID = 2923119494224293604L;
	private final DistributionEditor<OccProfile> d_profilesDistEd;
	private final DistributionEditor<Behavior> d_behaviorsDistEd;
	private final guiRadioButton d_uniformRB, d_randomRB;
	private final Semaphore d_lock = new Semaphore(1);	// Avoids re-entrant updates during prop changes

	public SpacingProfilePanel(final NewAgentRegionPanel argOwner, MerlinData argMD) {
		super(AgentRegionDropper.SPACING_CHANGED,
			AgentRegionDropper.PROFILE_CHANGED, AgentRegionDropper.BEHAVIOR_CHANGED);

		Pair spacing = guiUtil.createPlacementButtons();
		d_uniformRB = initButton((guiRadioButton) spacing.v1);
		d_randomRB = initButton((guiRadioButton) spacing.v2);

		// Both distribution editors share one observer that pushes
		// their changes to the props.
		Observer distObserve = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// props() is read when the event arrives, so the write targets whichever dropper
				// is set at that moment.
				updateToProps(props());
			}
		};

		d_profilesDistEd = new DistributionEditor<>(argMD, Intl.intl("Profile"),
			argMD.profiles, OccProfile.class, null);
		d_behaviorsDistEd = new DistributionEditor<>(argMD, Intl.intl("Behavior"),
			argMD.behaviors, Behavior.class, null);
		d_profilesDistEd.addObserver(distObserve);
		d_behaviorsDistEd.addObserver(distObserve);

		final GridBagHelper gbh = new GridBagHelper(this);
		gbh.rowSpace = 2;
		gbh.addRow(Intl.intl("Placement:"), d_uniformRB, d_randomRB);
		gbh.addRow(Intl.intl("Profile:"), d_profilesDistEd, 1d, 2);
		gbh.addRow(Intl.intl("Behavior:"), d_behaviorsDistEd, 1d, 2);
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateFromProps()
	 */
	@Override
	protected void updateFromProps(final AgentRegionDropper whoCares) {
		if (!d_lock.tryAcquire())
			return;
		if (whoCares != null) {
			d_profilesDistEd.setValue(whoCares.getProfileDist());
			d_behaviorsDistEd.setValue(whoCares.getBehaviorDist());
			// Spacing 0 selects the uniform button and spacing 1 selects the random button.
			d_uniformRB.setSelected(whoCares.getSpacing() == 0);
			d_randomRB.setSelected(whoCares.getSpacing() == 1);
		}
		// The permit is released even when no dropper is set, so later refreshes and writes are
		// not locked out.
		d_lock.release();
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateToProps()
	 */
	@Override
	protected void updateToProps(final AgentRegionDropper whoCares) {
		if (!d_lock.tryAcquire())
			return;
		// The finally block releases the permit on the early return for a null dropper and when a
		// setter throws.
		try {
			if (whoCares == null)
				return;
			whoCares.pause();
			whoCares.setProfileDist((IUrn) d_profilesDistEd.getValue());
			whoCares.setBehaviorDist((IUrn) d_behaviorsDistEd.getValue());
			// Any state other than uniform being selected writes 1, which includes the case where
			// neither button is selected.
			if (d_uniformRB.isSelected())
				whoCares.setSpacing(0);
			else
				whoCares.setSpacing(1);
			whoCares.resume();
		} finally {
			d_lock.release();
		}
	}
}
