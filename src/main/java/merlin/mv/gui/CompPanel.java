/*
 * Wraps one component chooser in a panel so it can be laid out and enabled as a single control.
 * The chooser lists IEgressComp objects from the model that pass the filter supplied by
 * OccSourceObj.
 */
package merlin.mv.gui;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.DiscreteChooser;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.PropValue;

/** Panel for selecting per-occupant-source components. */
class CompPanel extends guiPanel
{
    private static final long serialVersionUID = -5264040439448268249L;
    /**
     * Package-visible so OccSourceCompConn can register a commit action on it directly.
     */
    final DiscreteChooser<IEgressComp> componentChooser;
    
    public CompPanel(MerlinData data)
    {
        Predicate<IEgressComp> filter = OccSourceObj.occsAllowedFilter();
        componentChooser = new DiscreteChooser<>(data, Intl.intl("Select Component"), IEgressComp.class, filter);
        new GridBagHelper(this).addRow(componentChooser);
    }
    
    /** Returns the selected component. */
    public IEgressComp getValue() { return componentChooser.getObj(); }
    
    /** Sets the selected component. */
    public void setValue(PropValue<IEgressComp> val) { componentChooser.setObj(val); }
}
