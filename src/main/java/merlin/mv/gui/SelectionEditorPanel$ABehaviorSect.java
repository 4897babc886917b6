/*
 * Gives the behavior sections one shared binding step. bind is final and always goes through
 * updateBinding, which rebuilds the two lists and hands only the behaviors to the parent's bind.
 * Subclasses read the results through the protected lists or through getBehavior and getAction.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.ICompElement;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;

/**
 * Base of the behavior sections. On bind it splits the selection into the behaviors concerned
 * (those selected, and the behaviors holding the selected actions) and the selected actions; the
 * section's connections are bound to the behaviors.
 */
abstract class SelectionEditorPanel$ABehaviorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	/** The behaviors of the selection, each once, in selection order. */
	protected final List<Behavior> d_behaviors = new ArrayList<>();
	/** The selected actions. */
	protected final List<IBehaviorAction> d_actions = new ArrayList<>();

	@Override
	public final void bind(final Collection<ICompElement> objs) {
		updateBinding(objs);
	}

	/** Recomputes the behaviors and actions of objs and binds the connections to the behaviors. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void updateBinding(final Collection<ICompElement> objs) {
		// Both lists are cleared first, so a rebind never keeps objects from an earlier selection.
		d_behaviors.clear();
		d_actions.clear();
		for (final ICompElement o : objs) {
			if (o instanceof Behavior) {
				// The contains check keeps each behavior once, even when it is selected and also
				// holds a selected action.
				if (!d_behaviors.contains(o))
					d_behaviors.add((Behavior) o);
			} else if (o instanceof IBehaviorAction) {
				d_actions.add((IBehaviorAction) o);
				final Object parent = o.getParent();
				// An action whose parent is not a Behavior is still kept in d_actions but adds no
				// behavior.
				if (parent instanceof Behavior && !d_behaviors.contains(parent))
					d_behaviors.add((Behavior) parent);
			}
		}
		// Raw cast: the parent's bind takes a collection of ICompElement, and the list of
		// behaviors is passed in that form.
		super.bind((Collection) d_behaviors);
	}

	/** The behavior of a single-behavior selection. */
	final Behavior getBehavior() {
		// With several behaviors it returns the first one. With none, List.get throws
		// IndexOutOfBoundsException, so callers need at least one behavior.
		return d_behaviors.get(0);
	}

	/** The action of a single-action selection, or null without one. */
	final IBehaviorAction getAction() {
		return d_actions.isEmpty() ? null : d_actions.get(0);
	}
}
