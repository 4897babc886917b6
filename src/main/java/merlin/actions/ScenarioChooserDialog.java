/*
 * A checkbox-list dialog over scenarios that shows each scenario by name; listing and choosing
 * come from ABooleanListDlg.
 */
package merlin.actions;

import java.awt.Window;

import merlin.data.scenario.Scenario;
import merlin.gui.ABooleanListDlg;
import merlin.util.MerlinUtil;

/**
 * Dialog for choosing scenarios from a list, e.g. the scenarios to run. At least one must be
 * chosen.
 */
public class ScenarioChooserDialog extends ABooleanListDlg<Scenario> {
	private static final long serialVersionUID = 1L;

	public ScenarioChooserDialog(Window owner, String title, String objLabel, String msg) {
		// OPT_REQUIRE_NONEMPTY is the option that keeps an empty choice from being accepted.
		super(owner, title, objLabel, msg, OPT_REQUIRE_NONEMPTY, false);
	}

	@Override
	public String format(Scenario obj) {
		// Each row shows the scenario's name through MerlinUtil.
		return MerlinUtil.getName(obj);
	}
}
