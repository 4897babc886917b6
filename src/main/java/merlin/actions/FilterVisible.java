/*
 * Applies the visibility filter to the selected objects. The static filter method, also usable
 * with any collection, passes those objects and all objects to Visibility.setVisibility with true,
 * as one undoable step under the write lock.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;

public class FilterVisible extends AVisibilityAction {
    public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), intl("Filter"));

    @Override
    public void run(MerlinApp app, MerlinData data) {
        Collection<?> objects = getSelectedObjs(data);
        filter(app, data, objects);
    }

    public static void filter(MerlinApp app, MerlinData data, Collection<?> objects) {
        try (WriteLock w = data.lockWrite()) {
            Undo.begin(intl("Filter"));
            Collection<?> allObjects = getAllObjects(data);
            Visibility.setVisibility(data, objects, allObjects, true);
            Undo.end(data);
        }
    }

}
