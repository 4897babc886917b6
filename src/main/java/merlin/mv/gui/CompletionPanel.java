/*
 * Two-button section that finishes or cancels a transform manipulator: the first button calls the
 * manipulator's transform and the second its cancel. The first button's label follows the
 * manipulator's copy mode and is refreshed on the cancel, transformed, transform-changed and
 * copy-mode events this panel listens for.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JButton;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;

import thunderheadeng.gui.GridBagUtil;

class CompletionPanel extends APropEditPanel<ATransformManip> {
	private static final long serialVersionUID = 4870160017984996739L;

	private final JButton d_xformBtn;
	private final JButton d_cancelBtn;
	private final String d_baseXformName;

	public CompletionPanel(String xformName) {
		super(ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED);
		d_baseXformName = xformName;

		// The label starts in its copy form; updateFromProps replaces it once props are set.
		d_xformBtn = initButton(new JButton(getCopyModeName()), new IPropEditCommand() {
			@Override
			public void updateProp(Component source, boolean verify) {
				props().transform(source, ()->{});
			}
		});
		d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
			@Override
			public void updateProp(Component source, boolean verify) {
				props().cancel();
			}
		});
		
		GridBagUtil.add(this, d_xformBtn, 0, 0, 1, 1,
				0, 0, 0, 0,
				0,
				0.0, 0.0,
				GridBagConstraints.WEST);

		// Row 1 with a top inset of 6 places Cancel below the transform button with a small gap.
		GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1,
				6, 0, 0, 0,
				0,
				0.0, 0.0,
				GridBagConstraints.WEST);
		
		// Force to same size
		int height = d_xformBtn.getPreferredSize().height;
		// Both buttons take the transform button's height and the wider of the two widths; e.g.
		// widths of 90 and 60 give both buttons 90.
		int width = Math.max(d_xformBtn.getPreferredSize().width, d_cancelBtn.getPreferredSize().width);
		Dimension size = new Dimension(width, height);
		d_xformBtn.setPreferredSize(size);
		d_cancelBtn.setPreferredSize(size);
	}
	
	private String getCopyModeName() {
		return Intl.intl("Copy")+"/"+d_baseXformName;
	}

	@Override
	protected void updateFromProps(ATransformManip props) {
		d_cancelBtn.setEnabled(true);
		// In copy mode the label is the localized "Copy" plus "/" plus the base name, e.g.
		// "Copy/Translate"; otherwise it is the base name alone.
		String txt = props.getCopyMode() ? getCopyModeName() : d_baseXformName;
		d_xformBtn.setText(txt);
	}
}
