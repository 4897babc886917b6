/*
 * Edits a discrete set of values under the localized label Values, using table cell editors and
 * renderers that both work in the unit that the application's unit system returns for the given
 * unit code.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable.UnitDoubleEditor;
import thunderheadeng.gui.table.guiTable.UnitDoubleRenderer;
import thunderheadeng.units.UnitDouble;

public class DiscreteCurveEditor extends UrnValEditor<UnitDouble> {

    private static final long serialVersionUID = 5596382924189611784L;

    public DiscreteCurveEditor(int unit) {
        super(UnitDouble.class, 
              Intl.intl("Values"), 
              null,
              300, 
              new UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)),
              new UnitDoubleRenderer(MerlinApp.getApp().getUnitSystem().getUnit(unit)));
    }
}
