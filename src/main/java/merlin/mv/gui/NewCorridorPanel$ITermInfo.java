package merlin.mv.gui;

import javax.swing.JComponent;

import merlin.builders.CorridorUtil;

/**
 * Description of a criteria for terminating a corridor. Includes class of 
 * criteria, component for the user to enter value, and a label.
 */
public interface NewCorridorPanel$ITermInfo<TermT extends CorridorUtil.ITermCriteria, CompT extends JComponent>
{
/** Updates the GUI using the data in the criteria. */
void load(TermT crit);
/** Builds the criteria from the user defined data. */
TermT save(NewCorridorPanel<?> panel);
/** Returns what type of criteria is being used. */
Class<TermT> getType();
/** Returns the component where the user enters the value of the criteria. */
CompT getComponent();
/** Returns the description of this criteria. */
String getDesc();
}
