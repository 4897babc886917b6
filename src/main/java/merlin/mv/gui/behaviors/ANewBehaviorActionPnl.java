package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * Base class for Edit Panels that create Behavior Scripting Actions.
 */
public class ANewBehaviorActionPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	public static final String CREATE = Intl.intl("Create");
	public static final String GO_BACK = Intl.intl("Go Back");

	@SuppressWarnings("unchecked")
	public ANewBehaviorActionPnl(Object... validProps)
	{
		super(validProps);
	}
	
	/**
	 * Perform standard actions to commit the action due to "Create" button pressed.
	 */
	public void create()
	{
		// Without attached properties, create does nothing instead of failing.
		if (props() != null)
			props().commit(this);
	}
	/**
	 * Perform standard actions to cancel the action due to "Go Back" / "Cancel" button pressed.
	 */
	public void cancel()
	{
		// Without attached properties, cancel does nothing.
		if (props() != null)
			props().cancel();
	}
}
