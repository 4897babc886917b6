/*
 * Makes the selected objects, or any collection passed to show, visible as one undoable step under
 * the write lock.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Show extends AVisibilityAction {
    public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("Show"));
    
    @Override
    public void run(MerlinApp app, MerlinData data){
        show(app, data, getSelectedObjs(data));
    }

    public static void show(MerlinApp app, MerlinData data, Collection<?> objs) {
        try(MerlinData.WriteLock wl = data.lockWrite()){
            Undo.begin(Intl.intl("Show"));
            Visibility.setVisibility(data, objs, Collections.emptySet(), true);
            Undo.end(data);
        }
    }
}
