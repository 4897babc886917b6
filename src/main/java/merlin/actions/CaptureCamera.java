/*
 * Copies the current perspective camera into the selected view objects as a single undoable step.
 * The constructor registers with SelectionObserver for IViewObj so update recomputes the enabled
 * state from the selection, then calls update once to set the initial state.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.camera.CameraList;
import merlin.data.camera.IViewObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class CaptureCamera extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(), Intl.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view"));


    public CaptureCamera() {
        SelectionObserver.add(this, IViewObj.class);
        update(null);
    }



    @Override public void update(Events e) {
        setEnabled(getEnabled());
    }

    private boolean getEnabled() {
        return MerlinApp.getApp().getData().selection.isExclusive(IViewObj.class, CameraList.class);
    }


    @Override
    public void run(MerlinApp app, MerlinData md) {
        updateViews(app, md, new ArrayList<>(md.selection.getDeepSelected(IViewObj.class)));
    }

    public static void updateViews(MerlinApp _app, MerlinData _data, Collection<? extends IViewObj> _views) {
        // camera 3 is the perspective camera
        final CameraRecord perspCam = _data.ui(() -> {
            return _app.getModelView().getCamera(3).capture();
        });

        Undo.begin(Intl.intl("Update View"));
        try (WriteLock l = _data.lockWrite()) {
            IFilteredCollection<IRestorable> restorables = theUtil.filter(_views, IRestorable.class);

            // When the restorable views pass isExclusive, an undo entry that restores them is
            // inserted. Otherwise the undo chain is broken instead.
            if (restorables.isExclusive())
                 Undo.insertUndoEntry_restore(_data, restorables);
            else Undo.insertEntry_breakChain(_data);

            for(IViewObj view : _views)
                view.setCameraState(perspCam);

        } Undo.end(_data);
    }
}
