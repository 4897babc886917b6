/*
 * Panel for typing a handle manipulator's position. It holds the manager and render component,
 * which its location and Commit/Cancel sections reach through package fields. Both sections get
 * empty MerlinProps and read the manager instead. update pushes the manager's state into them by
 * calling updateFromProps with null.
 */
package merlin.mv.gui;

import java.awt.Component;

import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.manip.ManipMgr;

public class HandleManipPanel extends APropEditPanel<MerlinProps> {
	private static final long serialVersionUID = -8253549904926373509L;

	final Component d_renderComponent;
	final ManipMgr d_manipMgr;
	LocPanel d_locPanel;
	private CreateBtPanel d_createPanel;
	
	public HandleManipPanel(ManipMgr manipMgr, Component renderer) {
		super();
		d_manipMgr = manipMgr;
		d_renderComponent = renderer;
		
		d_locPanel = new LocPanel(this);
		d_createPanel = new CreateBtPanel(this);
		d_locPanel.setProps(new MerlinProps());
		d_createPanel.setProps(new MerlinProps());

		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	@Override
	public boolean requestFocusInWindow() {
		return d_locPanel.getXFld().requestFocusInWindow();
	}
	
	public void update() {
		d_locPanel.updateFromProps(null);
		d_createPanel.updateFromProps(null);
	}
}
