/*
 * Edits the corridor width and the two door widths. It reads all three from the builder when they
 * change and writes them back together.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Panel that visually collects and redraws the set width of the corridor.
 */
class NewCorridorPanel$WidthPanel extends APropEditPanel<CorridorBuilder>
{
/**
 * Panel that visually collects and redraws the set width of the corridor.
 */
public NewCorridorPanel$WidthPanel(final NewCorridorPanel panel) {
	// Hands the three width-change events to the base panel, one for each field shown.
	super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.DOOR1_WIDTH_CHANGED, CorridorBuilder.DOOR2_WIDTH_CHANGED);
	// d_door1Width already exists here, because field initializers run before the constructor
	// body; d_door2Width has no initializer and is created just below. Both door fields alias
	// DOOR_STAIR_WIDTH to the localized text WIDTH and start with that value.
	d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("WIDTH"), "");
	d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
	d_door2Width= initValueField(new MerlinUDF(1.0, NonSI.INCH));
	d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("WIDTH"), "");
	d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
	d_width.setColumns(9);
	d_door1Width.setColumns(9);
	d_door2Width.setColumns(9);
	final GridBagHelper helper= new GridBagHelper(this);
	helper.addRow(EgressCorridor.WIDTH.getNameWithColon(), this.d_width);
	helper.addRow(Intl.intl("Door1 Width:"), this.d_door1Width);
	helper.addRow(Intl.intl("Door2 Width:"), this.d_door2Width);
}
@Override protected void updateToProps(final CorridorBuilder corridor)
{
	// The three setters sit between pause and resume, so the builder can hold back its change
	// handling until all the widths are set.
	corridor.pause();
	corridor.setWidth((UnitDouble) d_width.getValue());
	corridor.setDoor1Width((UnitDouble) d_door1Width.getValue());
	corridor.setDoor2Width((UnitDouble) d_door2Width.getValue());
	corridor.resume();
}
@Override protected void updateFromProps(final CorridorBuilder corridor)
{
	d_width.setValue(corridor.getWidth());
	d_door1Width.setValue(corridor.getDoor1Width());
	d_door2Width.setValue(corridor.getDoor2Width());
}
/**
 * The corridor width defaults to 4*12.0 = 48 inches.
 */
private final guiUnitDoubleField d_width= initValueField(new MerlinUDF(4*12.0, NonSI.INCH));
private final guiUnitDoubleField d_door1Width= initValueField(new MerlinUDF(1.0, NonSI.INCH));
private final guiUnitDoubleField d_door2Width;
private static final long serialVersionUID= 2533143350567124026L;
}
