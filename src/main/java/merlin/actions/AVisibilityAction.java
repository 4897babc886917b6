/*
 * Keeps a show/hide operation enabled only while the selection holds at least one composite
 * element that supports visibility locally. It re-checks this on every selection change.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * manage enable state of show/hide
 */
public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver
{
	public AVisibilityAction()
	{
		this(false);
	}

	public AVisibilityAction(final boolean dontConfigure)
	{
		// Passing true skips both the selection registration and the first update, so the
		// operation stays at the default enabled state and never re-evaluates.
		if (!dontConfigure)
		{
			SelectionObserver.add(this, IMerlinObj.class);
			// The first evaluation makes the enabled state match whatever is already selected,
			// before any selection event arrives.
			update(null);
		}
	}

	@Override public void update(Events events)
	{
		final MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!getSelectedObjs(data).isEmpty());
	}

	protected static Predicate<ICompElement> getFilter()
	{
		return obj -> obj.isSupportedLocally(MerlinData.VISIBILITY);
	}

	protected static Set<? extends IMerlinObj> getSelectedObjs(final MerlinData data)
	{
		return data.selection.flatten(ICompElement.class, getFilter());
	}

	protected static Collection<? extends IMerlinObj> getAllObjects(final MerlinData d)
	{
		// Same filter as the selection query, but applied to every child of the data rather than
		// to the current selection.
		return MerlinUtil.flatten(d.getChildren(), ICompElement.class, getFilter());
	}
}
