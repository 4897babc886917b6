/*
 * Assembles the panel once in the constructor, in a fixed order: the behavior section, a
 * separator, then the create section.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.ABehaviorActionBuilder;

/**
 * Panel for a new behavior action that has no settings of its own: the current behavior, then
 * Create and Cancel.
 */
public class NewEmptyPnl<T extends ABehaviorActionBuilder> extends ANewBehaviorActionPnl<T>
{
	private static final long serialVersionUID = 1L;

	public NewEmptyPnl()
	{
		super();

		addSection(new BehaviorPnl<T>());
		addSeparator();
		addSection(new ActionCreatePnl<T>());
	}
}
