/*
 * Offers the termination criteria as radio buttons, each paired with its value field, and moves
 * the chosen criterion between the form and a one-point corridor builder. Buttons are kept in the
 * same order as the criteria list, so index i names the same option in both lists, and both update
 * methods depend on that.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.List;

import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiValueField;

/**
 * Panel that visually gathers the termination type for the one point corridor.
 */
class NewCorridorPanel$TerminationPanel extends APropEditPanel<CorridorBuilder>
{
/**
 * Panel that visually gathers the termination type for the one point corridor.
 */
public NewCorridorPanel$TerminationPanel(final NewCorridorPanel panel, final List<? extends NewCorridorPanel$ITermInfo> termInfos)
{
	super(CorridorBuilder.TERM_CRITERIA_CHANGED);
	corridorPanel= panel;
	d_termInfos= termInfos;
	d_rButtons= new ArrayList<guiRadioButton>(d_termInfos.size());
	for (final NewCorridorPanel$ITermInfo term: termInfos)
	{
		final guiRadioButton button= initButton(new guiRadioButton(term.getDesc()));
		d_rButtons.add(button);
		// Links each button to its criterion's field. Value fields are also registered through the
		// base panel's initValueField.
		LinkStatus.link(button, term.getComponent());
		if (term.getComponent() instanceof guiValueField<?>)
			initValueField((guiValueField<?>)term.getComponent());
	}
	new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
	// Selects the first option by default, so at least one criterion must be supplied or get(0)
	// throws.
	d_rButtons.get(0).setSelected(true);
	// lay the options out in a roughly square grid
	final GridBagHelper helper= new GridBagHelper(this);
	helper.rowSpace= 3;
	// Gives num rows of at most perRow options. With three criteria, num = ceil(sqrt 3) = 2 and
	// perRow = ceil(3/2) = 2, so the rows hold 2 and 1. With five criteria, the rows hold 2, 2 and
	// 1.
	final int num= (int)Math.ceil(Math.sqrt(d_termInfos.size()));
	final int perRow= (int)Math.ceil((double)d_termInfos.size()/num);
	assert num*perRow >= d_termInfos.size();
	int remain= d_termInfos.size();
	for (int i= 0; i < num; ++i)
	{
		final int x= d_termInfos.size()-remain;
		// c caps the last row at whatever remains, and x is the list index of the row's first
		// option.
		final int c= Math.min(remain, perRow);
		for (int j= 0; j < c; ++j)
		{
			helper.colSpace= 9;
			helper.addCol(d_rButtons.get(x+j));
			helper.colSpace= 3;
			helper.addCol(d_termInfos.get(x+j).getComponent());
		}
		helper.nextRow();
		remain-= c;
	}
}

/**
 * Saves the selected termination criteria into the corridor.  
 */
@SuppressWarnings("unchecked")
@Override protected void updateToProps(final CorridorBuilder corridor)
{
	assert corridor.getMode() == CorridorBuilder.Mode.ONE_POINT;
	CorridorUtil.ITermCriteria term= null;
	// The first selected button decides which criterion is saved. With none selected, the
	// builder's criterion is left unchanged.
	for (int i= 0; i < d_rButtons.size(); ++i)
		if (d_rButtons.get(i).isSelected())
		{
			term= d_termInfos.get(i).save(corridorPanel);
			break;
		}
	if (term != null)
		corridor.setTermCriteria(term);
}

/**
 * Selects and fills in the option matching the corridor's termination criteria.  
 */
@SuppressWarnings("unchecked")
@Override protected void updateFromProps(final CorridorBuilder corridor)
{
	assert corridor.getMode() == CorridorBuilder.Mode.ONE_POINT;
	final CorridorUtil.ITermCriteria crit= corridor.getTermCriteria();
	for (int i= 0; i < d_termInfos.size(); ++i)
	{
		final NewCorridorPanel$ITermInfo<?,?> term= d_termInfos.get(i);
		// Matches by class, so a null criterion selects nothing. If several infos accept the same
		// class, each one is loaded and each later match selects its own button.
		if (!term.getType().isInstance(crit)) continue;
		d_rButtons.get(i).setSelected(true);
		((NewCorridorPanel$ITermInfo)term).load(crit);
	}
}
private final List<? extends NewCorridorPanel$ITermInfo> d_termInfos;
private final List<guiRadioButton> d_rButtons;
private final NewCorridorPanel corridorPanel;
private static final long serialVersionUID= 5191817556612448019L;
}
