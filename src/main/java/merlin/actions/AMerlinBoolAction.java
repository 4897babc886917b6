package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

// a GUI action with a boolean state (that can be updated through editing, ie. a menu checkbox)
public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp
{
	/**
	 * Value kept fixed so serialized forms of subclasses stay compatible across builds.
	 */
	private static final long	serialVersionUID	= 6467746175649123785L;

	private int	d_options	= 4;	// default progress dialog options

	public AMerlinBoolAction(final String name, final boolean checkBox)
	{
		this(name, checkBox, null);
	}

	public AMerlinBoolAction(final String name, final boolean checkBox, final Icon icon)
	{
		super(name, checkBox, icon);
	}

	public void setOptions(final int options)
	{
		d_options = options;
	}

	@Override public void actionPerformed(final ActionEvent evt)
	{
		// The superclass handles the event first, so run() reads the selection state as it stands
		// after this event.
		super.actionPerformed(evt);

		// Only events raised by a Component start the operation; other sources still reach the
		// superclass.
		if (evt.getSource() instanceof Component)
			invoke(UIHook.getComponent(evt));
	}

	public void invoke(final Component parent)
	{
		// Uses 4 unless setOptions() changed it before this call.
		UIHook.run(parent, UIHook.formatForActionLog(this), this, d_options);
	}

	@Override public void run(final MerlinApp app, final MerlinData data)
	{
		// pass the current selection state on to the worker
		work(data, isSelected());
	}

	// gets called in the same thread as run()
	protected abstract void work(MerlinData data, boolean selectionState);
}
