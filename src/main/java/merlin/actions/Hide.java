/*
 * Hides a collection of objects: the menu action takes the current selection and hands it to hide,
 * which makes the visibility change under the model's write lock.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Hides the selected objects. */
public class Hide extends AVisibilityAction {
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Collection<?> objs = getSelectedObjs(data);
		hide(app, data, objs);
	}

	public static void hide(MerlinApp app, MerlinData data, Collection<?> objs) {
		// The try-with-resources releases the lock even if setVisibility throws.
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Hide"));
			Visibility.setVisibility(data, Collections.EMPTY_SET, objs, true);
			Undo.end(data);
		}
	}
}
