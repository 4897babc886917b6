/*
 * Normal/Copy mode section for a transform manipulator. The radio buttons choose copy mode, the
 * copies field sets how many copies, and a checkbox asks for randomized copies. Edits are written
 * to the manipulator between pause and resume. The controls are re-read on copy-mode, randomize,
 * cancelled and transformed events.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.ATransformManip;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

class ModePanel extends APropEditPanel<ATransformManip> {
	private static final long serialVersionUID = 1942335034331146388L;

	private final guiRadioButton d_normalBtn;
	private final guiRadioButton d_copyBtn;
	private final guiIntField d_copiesFld;
	private final guiCheckBox d_randomizeCopiesCB;

	public ModePanel(MerlinData data, int maxCopies) {
		super(	ATransformManip.COPY_MODE_CHANGED,
				ATransformManip.RANDOMIZE_COPIES,
				ATransformManip.CANCELLED,
				ATransformManip.OBJS_TRANSFORMED);
		
		d_normalBtn = initButton(new guiRadioButton(Intl.intl("Normal Mode")));
		d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));
		// The copies value is limited to the range from 1 to maxCopies.
		d_copiesFld = initValueField(new guiIntField(IntVR.between(1, maxCopies, true, true)));
		d_randomizeCopiesCB = initButton(new guiCheckBox(Intl.intl("Randomize parameters of object copies")));
		d_randomizeCopiesCB.setToolTipText(
				"<html>"+
				Intl.intl("Causes the copies of selected occupants to have randomized parameter values.<br>"+
						"Copies of occupant sources will have randomized distributions of profiles, behaviors, and flowrates."));
		
		guiLabel copiesLbl = new guiLabel(Intl.intl("Copies")+":");
		
		// The copies label, field and checkbox are linked to the Copy button, so their status
		// follows whether copy mode is chosen.
		LinkStatus.link(d_copyBtn,
				new Component[] {
				d_copiesFld,
				copiesLbl,
				d_randomizeCopiesCB
		});
		
		// Grouping makes the two radio buttons exclusive.
		new guiButtonGroup(new AbstractButton[] { d_normalBtn, d_copyBtn });

		GridBagHelper gb = new GridBagHelper(this);
		gb.rowSpace = 1;

		gb.addRow(new Object[] { d_normalBtn, 0 });
		// With maxCopies of 1, the copies label and field are left out of the layout because the
		// range allows only 1.
		if(maxCopies>1)
			gb.addRow(new Object[] { d_copyBtn, copiesLbl, d_copiesFld });
		else
			gb.addRow(new Object[] { d_copyBtn, 0 });
		gb.addIdentRow(new Object[]{d_randomizeCopiesCB, 0});
	}

	@Override
	protected void updateToProps(ATransformManip props) {
		// The number of copies is set before copy mode, and all three setters run between pause
		// and resume.
		props.pause();
		// The cast requires the field to hold an Integer when this runs.
		props.setNumCopies((Integer)d_copiesFld.getValue());
		props.setCopyMode(d_copyBtn.isSelected());
		props.setRandomizeCopies(d_randomizeCopiesCB.isSelected());
		props.resume();
	}

	@Override
	protected void updateFromProps(ATransformManip props) {
		if(props.getCopyMode()) d_copyBtn.setSelected(true);
		else d_normalBtn.setSelected(true);
		
		d_copiesFld.setValue(props.getNumCopies());
		// Randomizing is offered only in copy mode, and only when the selection, flattened to
		// ICompElement items, holds at least one that MerlinUtil.canRandomize accepts.
		d_randomizeCopiesCB.setEnabled(
				d_copyBtn.isSelected() && 
				!MerlinUtil.flatten(props.getSelection(), ICompElement.class, MerlinUtil::canRandomize).isEmpty());
		// The checked state is copied from props even when the box is disabled.
		d_randomizeCopiesCB.setSelected(props.getRandomizeCopies());
	}

}
