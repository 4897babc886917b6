/*
 * Single Extract button that asks the floor extractor to extract a floor. It is enabled only while
 * the extractor reports it can, and it refreshes on pick-point changes.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.FloorExtractor3D;
import merlin.gui.APropEditPanel;

class ExtractPanel extends APropEditPanel<FloorExtractor3D> {
	private static final long serialVersionUID = 8615370238776193857L;

	final JButton d_extractBtn = initButton(new JButton(Intl.intl("Extract")));

	public ExtractPanel() {
		super(FloorExtractor3D.PICK_POINT_CHANGED);
		d_extractBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button itself is handed to the extractor as the source component.
				props().extractFloor(d_extractBtn);
			}
		});
		add(d_extractBtn);
	}

	@Override
	protected void updateFromProps(FloorExtractor3D props) {
		d_extractBtn.setEnabled(props.canExtractFloor());
	}

}
