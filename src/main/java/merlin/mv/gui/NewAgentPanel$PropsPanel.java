/*
 * Edits the profile, the behavior and an optional initial orientation of an AgentDropper. The
 * profile and behavior combo boxes are built from the MerlinData. A checkbox linked to a unit
 * field decides whether the orientation is set on the dropper or removed from it. updateFromProps
 * and updateToProps share one single-permit semaphore, so a call to either that begins while the
 * other holds the permit returns at once and does nothing.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.concurrent.Semaphore;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;

class PropsPanel extends APropEditPanel<AgentDropper> {
	private static final long serialVersionUID = -8492778769575221471L;
	private final MerlinData d_md;
	private final MerlinComboBox<OccProfile> d_profileCB;
	private final MerlinComboBox<Behavior> d_behaviorCB;
	private final guiCheckBox d_orientationCB;
	private final guiUnitDoubleField d_orientation;
	private final Semaphore d_lock = new Semaphore(1);	// Avoids re-entrant updates during prop changes

	public PropsPanel(final MerlinData argMD) {
		super(AgentDropper.PROFILE_CHANGED, AgentDropper.BEHAVIOR_CHANGED,
				AgentDropper.CREATE_AGENT);
		d_md = argMD;
		d_profileCB = new MerlinComboBox<>(d_md, OccProfile.class);
		initComboBox(d_profileCB);
		d_behaviorCB = new MerlinComboBox<>(d_md, Behavior.class);
		initComboBox(d_behaviorCB);
		d_orientationCB = initButton(new guiCheckBox(Intl.intl("Orientation:")));
		d_orientation = initValueField(new MerlinUDF(7));
		guiUtil.link(d_orientationCB, d_orientation);

		final GridBagHelper gbh = new GridBagHelper(this);
		gbh.rowSpace = 1;
		gbh.addRow(Intl.intl("Profile:"), d_profileCB, 1d);
		gbh.addRow(Intl.intl("Behavior:"), d_behaviorCB, 1d);
		gbh.addRow(d_orientationCB, d_orientation, 1d);
	}

	/** @see merlin.gui.APropEditPanel#updateFromProps() */
	@Override
	protected void updateFromProps(final AgentDropper argDropper) {
		// tryAcquire never blocks: when the permit is already held, for example by a write still
		// in progress, the refresh is skipped rather than overwriting the widgets partway through.
		if (!d_lock.tryAcquire())
			return;
		d_profileCB.setSelectedItem(argDropper.getParentProfile());
		d_behaviorCB.setSelectedItem(argDropper.getBehavior());
		// The checkbox is ticked only when the initial-orientation property is defined locally on
		// the dropper.
		d_orientationCB.setSelected(argDropper.isDefinedLocally(OccProfile.PROP_INIT_ORIENT));
		d_orientation.setValue(argDropper.getOrientation());
		d_lock.release();
	}

	/** @see merlin.gui.APropEditPanel#updateToProps() */
	@Override
	protected void updateToProps(final AgentDropper argDropper) {
		if (!d_lock.tryAcquire())
			return;
		// Profile, behavior and orientation are all written between pause() and resume() on the
		// dropper.
		argDropper.pause();
		argDropper.setProfile((OccProfile) d_profileCB.getSelectedItem());
		argDropper.setBehavior((Behavior) d_behaviorCB.getSelectedItem());

		// An unticked checkbox removes the orientation instead of writing the field's value, so
		// the field's contents are ignored in that case.
		if (d_orientationCB.isSelected())
			argDropper.setOrientation((UnitDouble) d_orientation.getValue());
		else
			argDropper.removeOrientation();
		argDropper.resume();
		d_lock.release();
	}
}
