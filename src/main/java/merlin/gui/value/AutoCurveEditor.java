/*
 * Editor without inputs for the automatic curve: it adds nothing to the layout, ignores loaded
 * values and saves a new AutoCurve in the unit given at construction.
 */
package merlin.gui.value;

import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class AutoCurveEditor extends AValEditor<AutoCurve> {
	private static final long serialVersionUID = -6579436302858820714L;
	private final Unit d_unit;
	public AutoCurveEditor(final Unit unit) {
		super(AutoCurve.class);
		d_unit = unit;
	}
	@Override public boolean isLive() {return true;}
	@Override public String formatNonLiveValue() {return "";}
	@Override public void add(final GridBagHelper gbh) {}
	@Override protected void loadValue(final AutoCurve value) {}
	/**
	 * Each save returns a new instance.
	 */
	@Override protected AutoCurve saveValue(final Mediator mrg) {return new AutoCurve(d_unit);}
}
