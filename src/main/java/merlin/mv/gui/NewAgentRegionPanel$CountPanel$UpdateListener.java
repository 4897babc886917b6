/*
 * Listens to the density combo box. On each item change it refreshes the density field first, then
 * writes the panel's state back to its props.
 */
package merlin.mv.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class UpdateListener implements ItemListener {
	private final CountPanel d_panel;

	UpdateListener(CountPanel argPanel) {
		d_panel = argPanel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		d_panel.updateDensityField();
		d_panel.updateToProps(d_panel.props());
	}
}
