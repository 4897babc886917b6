/*
 * Commit and Cancel buttons for a handle manipulation owned by a HandleManipPanel. Commit ends the
 * manipulation and keeps the changes, but only when this panel and the owner's location panel both
 * validate. Cancel ends it, discards the changes and repaints the render view. Button states come
 * from the owner's manipulator manager, not from props.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.JButton;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;

class CreateBtPanel extends APropEditPanel<MerlinProps> {
	private static final long serialVersionUID = 8098179489673551372L;
	
	private final JButton d_commitBtn;
	private final JButton d_cancelBtn;
	final HandleManipPanel owner;
	
	public CreateBtPanel(HandleManipPanel owner) {
		super();
		this.owner = owner;
		
		d_commitBtn = initButton(new JButton(Intl.intl("Commit")), new IPropEditCommand() {
			@Override
			public void updateProp(Component source, boolean verify) {
				// The location panel is checked only if this panel validates, and a failure of
				// either leaves the manipulation open.
				if(	validateData(verify, verify) &&
					owner.d_locPanel.validateData(verify, verify))
					owner.d_manipMgr.end(true);
			}
		});
		d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
			@Override
			public void updateProp(Component source, boolean verify) {
				if(!validateData(verify, verify)) return;
				owner.d_manipMgr.end(false);
				owner.d_renderComponent.repaint();
			}
		});

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[]{d_commitBtn});
		gb.addRow(new Object[]{d_cancelBtn});
	}

	@Override
	protected void updateFromProps(MerlinProps props) {
		// Commit needs an active manipulation that has been modified; Cancel needs only an active
		// one.
		d_commitBtn.setEnabled(owner.d_manipMgr.isManipulating() && owner.d_manipMgr.isModified());
		d_cancelBtn.setEnabled(owner.d_manipMgr.isManipulating());
	}

	/**
	 * Nothing is written back, because both buttons act on the manager directly.
	 */
	@Override
	protected void updateToProps(MerlinProps props) {}
	
}
