/*
 * Provides an editor with no controls whose saved value is a new DisabledCurve built from the unit
 * given at construction. Loaded values are ignored, and isLive reports true.
 */
package merlin.gui.value;

import merlin.data.stat.DisabledCurve;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class DisabledCurveEditor extends AValEditor<DisabledCurve> {
	private static final long serialVersionUID = -6579436302858820714L;

	private final Unit d_unit;

	public DisabledCurveEditor(Unit unit) {
		super(DisabledCurve.class);
		d_unit = unit;
	}
	
	@Override
	public boolean isLive() {
		return true;
	}
	
	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(DisabledCurve v) {}

	@Override
	protected DisabledCurve saveValue(Mediator med) {
		return new DisabledCurve(d_unit);
	}
}
