package merlin.mv.gui;

import javax.swing.JComponent;

import merlin.builders.CorridorUtil;

/**
 * Description of a criteria for terminating a corridor. Includes class of criteria, component for the user to enter value,
 * and a label.
 */
public abstract class NewCorridorPanel$ATermInfo<T extends CorridorUtil.ITermCriteria, CompT extends JComponent> implements NewCorridorPanel$ITermInfo<T, CompT>
{
/**
 * Description of a criteria for terminating a corridor. Includes class of criteria, component for the user to enter value,
 * and a label.
 */
public NewCorridorPanel$ATermInfo(final Class<T> type, final CompT comp, final String desc) { d_type= type; d_component= comp; d_desc= desc; }
/** The type of criteria being entered */
@Override public Class<T> getType() { return d_type; }
/** The component which will let the user enter the value of this criteria */
@Override public CompT getComponent() { return d_component; }
/** The description of this criteria */
@Override public String getDesc() { return d_desc; }

/**
 * Set once at construction, so getComponent always returns the same field, and the panel that lays
 * it out reads the same instance that save reads.
 */
private final Class<T> d_type;
private final CompT d_component;
private final String d_desc;
}
