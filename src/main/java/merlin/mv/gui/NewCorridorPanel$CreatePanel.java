/*
 * Puts a single create button on the corridor form. The button is enabled only while the builder
 * reports itself valid, and pressing it asks the builder to finish, with the button passed as the
 * source.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.gui.APropEditPanel;

class NewCorridorPanel$CreatePanel extends APropEditPanel<CorridorBuilder>
{
/**
 * Panel that holds the create button which triggers the creation event of a 
 * new corridor.
 */
public NewCorridorPanel$CreatePanel(final NewCorridorPanel panel)
{
	// Hands the builder's validity-change event to the base panel; that event is what makes
	// updateFromProps refresh the button's enabled state.
	super(CorridorBuilder.VALIDITY_CHANGES);
	d_createButton.addActionListener(new ActionListener() {
		@Override public void actionPerformed(final ActionEvent e) { props().finish(d_createButton); }
	});
	add(d_createButton);
}
@Override public void updateFromProps(final CorridorBuilder corridor) { d_createButton.setEnabled(corridor.isValid()); }
/**
 * Nothing is written back, because the button holds no value of its own.
 */
@Override public void updateToProps(final CorridorBuilder corridor) { }

final JButton d_createButton= new JButton(Intl.intl("Create"));
private static final long serialVersionUID= -2778841604605314061L;
}
