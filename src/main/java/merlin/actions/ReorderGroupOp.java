package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;

/**
 * A class for reordering a group composite in the hierarchy.
 */
public class ReorderGroupOp implements Undo.UndoOp {
	/** The composite we are reordering */
	private final Composite<ICompElement> d_group;

	/** The old order of the composite */
	private final Collection<? extends ICompElement> d_oldOrder;

	/** The new order of the composite */
	private final Collection<? extends ICompElement> d_newOrder;


	/**
	 * The collections are held by reference and must not be changed after construction.
	 */
	public ReorderGroupOp(final Composite group,final Collection<? extends ICompElement> oldOrder,final Collection<? extends ICompElement> newOrder) {
		d_group = group;
		d_oldOrder = oldOrder;
		d_newOrder = newOrder;
	}

	@Override
	public Undo.UndoOp perform() {
		// The inverse just swaps the two orders, and it is built before reorder runs.
		final ReorderGroupOp rv = new ReorderGroupOp(d_group,d_newOrder,d_oldOrder);
		d_group.reorder(d_newOrder);

		return rv;
	}

	@Override
	public boolean isMajor() {
		return true;
	}
}
