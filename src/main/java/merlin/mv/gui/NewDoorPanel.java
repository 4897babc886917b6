package merlin.mv.gui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;

public class NewDoorPanel extends APropEditPanel<DoorBuilder>
{
/**
 * GUI Panel for a new door: its location, its width and depth limits and the button that creates it.
 */
public NewDoorPanel()
{
	// Sections in order: location, width and depth limits, create button, with a separator between
	// each.
	super();
	addSection(d_prop);
	addSeparator();
	d_center= new NewDoorPanel$CenterPanel();
	addSection(d_center);
	addSeparator();
	d_create= new NewDoorPanel$CreatePanel();
	addSection(d_create);
}

private final NewDoorPanel$CenterPanel d_center;
/**
 * Created at declaration, so it exists before the constructor adds it as the first section.
 */
private final NewDoorPanel$PropPanel d_prop= new NewDoorPanel$PropPanel();
private final NewDoorPanel$CreatePanel d_create;
private static final long serialVersionUID= -7832886089168466864L;
private static Border d_defaultBorder= BorderFactory.createEmptyBorder();
}
