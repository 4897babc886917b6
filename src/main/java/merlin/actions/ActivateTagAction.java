/*
 * Enabled only when the selected tags report themselves exclusive. When run, it shows the objects
 * carrying any of the selected tags in a dialog.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.tag.Tag;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * show objects with an active tag
 */
public class ActivateTagAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ActivateTagAction(), "");

	public ActivateTagAction()
	{
		// Registering for Object.class makes every selection change trigger a re-check, not just
		// changes to tags.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	@Override public void update(Events events)
	{
		final MerlinData data = MerlinApp.getAppData();
		setEnabled(data.selection.flatten(Tag.class).isExclusive());
	}

	@Override public void run(final MerlinApp app, final MerlinData data)
	{
		// Collects the objects that match any of the selected tags, not all of them.
		final Set objs = ShowTaggedObjects.getObjsAny(data, data.selection.flatten(Tag.class));
		ShowTaggedObjects.showTaggedObjects(app.getActiveFrame(), Intl.intl("Tagged Objects"), data, objs);
	}
}
