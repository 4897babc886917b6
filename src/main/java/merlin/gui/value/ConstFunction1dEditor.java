/*
 * Single-field editor for a constant one-dimensional function. It has one unit-aware field whose
 * unit type and filter come from the property's y axis, and which starts at zero. loadValue copies
 * value.val into the field, and saveValue wraps the field's value in a new ConstFunction1d.
 */
package merlin.gui.value;

import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.gui.MerlinValueFields;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Fill;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

public class ConstFunction1dEditor extends AValEditor<ConstFunction1d> {
	private static final long serialVersionUID = 563685728660590399L;
	
	private final ValueField<UnitDouble> d_valFld;
	
	public ConstFunction1dEditor(final Function1dProp prop) {
		super(ConstFunction1d.class);
		
		d_valFld = registerEd(MerlinValueFields.udFld(SIUS.newud(0, prop.y.unitType), prop.y.filter, prop.y.unitType));
		final GridBagHelper gbh = new GridBagHelper(this);
		// Places the field through its own add, which a containing editor can also call to put
		// just this field into its own layout.
		add(gbh);
		gbh.finalizeRows();
	}
	@Override public boolean isLive() {return true;}
	@Override public String formatNonLiveValue() {return "";}
	@Override public void add(final GridBagHelper gbh) {
		gbh.add(d_valFld, Fill.HORIZONTAL);
	}
	@Override protected void loadValue(final ConstFunction1d value) {
		// A null value throws NullPointerException when val is read.
		d_valFld.setValue(value.val);
	}
	@Override protected ConstFunction1d saveValue(final Mediator mrg) {
		return new ConstFunction1d(d_valFld.getValue());
	}
}
