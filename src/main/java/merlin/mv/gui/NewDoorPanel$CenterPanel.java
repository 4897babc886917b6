package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * GUI Panel that contains widgets to gather the minimum and maximum widths and the maximum depth of the door.
 */
class NewDoorPanel$CenterPanel extends APropEditPanel<DoorBuilder>
{
/**
 * GUI Panel that contains widgets to gather the minimum and maximum widths and the maximum depth of the door.
 */
public NewDoorPanel$CenterPanel()
{
	// Registered for width and depth changes, which cover the three fields below.
	super(DoorBuilder.WIDTH_CHANGED, DoorBuilder.DEPTH_CHANGED);
	final GridBagHelper helper= new GridBagHelper(this);
	helper.addRow(Intl.intl("Min Width:"), d_minWidth);
	helper.addRow(Intl.intl("Max Width:"), d_maxWidth);
	helper.addRow(Intl.intl("Max Depth:"), d_maxDepth);
}

@Override
protected void updateFromProps(final DoorBuilder door) 
{
	// Values come from props(), not from the door parameter.
	d_minWidth.setValue(props().getMinWidth());
	d_maxWidth.setValue(props().getMaxWidth());
	d_maxDepth.setValue(props().getMaxDepth());	
}

@Override
protected void updateToProps(final DoorBuilder door) 
{
	// Min and max are written with no ordering check here; the create panel shows a warning when
	// min is not below max.
	props().setMinWidth((UnitDouble) d_minWidth.getValue());
	props().setMaxWidth((UnitDouble) d_maxWidth.getValue());
	props().setMaxDepth((UnitDouble) d_maxDepth.getValue());
}

/**
 * All three start at 0 inches until updateFromProps fills them.
 */
private final guiUnitDoubleField d_minWidth= initValueField(new MerlinUDF(0.0, NonSI.INCH));
private final guiUnitDoubleField d_maxWidth= initValueField(new MerlinUDF(0.0, NonSI.INCH));
private final guiUnitDoubleField d_maxDepth= initValueField(new MerlinUDF(0.0, NonSI.INCH));
private static final long serialVersionUID= 3050940591206678075L;
}
