package merlin.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiLabel;

/** Gathers the information if the door is buildable and creates it. */
class NewDoorPanel$CreatePanel extends APropEditPanel<DoorBuilder>
{
/** Panel container that checks if the door is buildable and performs the 
 * build when it presses the button.  It also shows a warning if the min width 
 * is not smaller than the max width.
 */
public NewDoorPanel$CreatePanel()
{
	super();
	setLayout(new MigLayout());
	// Hidden until update finds the min width not below the max width.
	d_statusMsg= new guiLabel(
		"Min Width is greater than or equal to Max Width.");
	d_statusMsg.setForeground(Color.red);
	d_statusMsg.setVisible(false);

	d_createBtn=
		initButton(new JButton(Intl.intl("Create Door")), new IPropEditCommand()
		{
			@Override
			public void updateProp(final Component source,
								   final boolean setByGUI)
			{
				// If validateData fails, no door is added.
				if (!validateData(setByGUI, setByGUI)) return;
				props().addDoor(source);
			}
		});

	add(d_statusMsg);
	// "newline" puts the button on its own row below the message.
	add(d_createBtn, "newline");
}

protected void propsChanged(final DoorBuilder props)
{
	// The button is enabled only for a valid door.
	d_createBtn.setEnabled(props.isValidDoor());
}

@Override public void update(final Observable source, final Object arg)
{
	// The comparison allows a 1.0e-6 tolerance, so nearly equal widths also show the warning.
	d_statusMsg.setVisible(props().getMinWidth().ge(props().getMaxWidth(), 1.0e-6));
	d_createBtn.setEnabled(props().isValidDoor());
}

private final JButton d_createBtn;
private final guiLabel d_statusMsg; 
private static final long serialVersionUID= 4952220825964613489L;
}
