package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

/**
 * Displays a Mirror plane to allow the user to choose a plane to mirror
 * objects about.
 */
public class MirrorPanel extends ATransformPanel<MirrorManip> {
	private static final long serialVersionUID = -4931067610013373121L;
	private final PlanePnl d_planePnl;

	/**
	 * Creates a Mirror plane sub-panel
	 * 
	 * @param argData
	 *            The data
	 */
	public MirrorPanel(final MerlinData argData) {
		super(argData, 1);
		d_planePnl = new PlanePnl();

		// The plane section is placed after a separator and before the completion panel, so the
		// completion controls stay last.
		addSeparator();
		addSection(d_planePnl);
		addCompletionPanel();
	}

	/**
	 * @see merlin.mv.gui.ATransformPanel#getXformName()
	 */
	@Override
	protected String getXformName() {
		return Intl.intl("Mirror");
	}
}
