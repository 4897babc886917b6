/*
 * Adds a view (a Camera) set from the model view's captured camera state and selects it, with both
 * steps in one undo group. The view goes into the selected camera list when the action is run from
 * the context menu, and into the root camera list otherwise.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewViewFromCamera extends AMerlinOp implements IEventObserver {

	public static final UIHook MENU_HOOK = new UIHook(
		new NewViewFromCamera(true),
		Intl.intl("New View,-,Add a view initialized to the current perspective view."),
		EntryPointFactory.cameraIcon
	);
	public static final UIHook CONTEXT_HOOK = new UIHook(
		new NewViewFromCamera(false),
		Intl.intl("New View,-,Add a view initialized to the current perspective view."),
		EntryPointFactory.cameraIcon
	);

	private final boolean d_mainMenu;

	/**
	 * Only the context-menu instance follows the selection; it is enabled when the selection is
	 * exclusively CameraList objects, and it uses the first selected list.
	 */
	public NewViewFromCamera(boolean mainMenu) {
		d_mainMenu = mainMenu;
		if (!d_mainMenu) {
			SelectionObserver.add(this, CameraList.class);
			update(null);
		}
	}

	@Override
	public void update(Events eventData) {
		setEnabled(MerlinApp.getApp().getData().selection.isExclusive(CameraList.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The camera state is captured through data.ui before the write lock is taken, so the lock
		// is not held while the view is read.
		CameraRecord camera = data.ui(()->app.getModelView().getPredefCamera(3).capture());
		try (WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Add View"));

			CameraList selected = null;
			if (!d_mainMenu) {
				Set<ICompElement> selection = data.selection.getSelected(CameraList.class);
				if (!selection.isEmpty()) {
					selected = (CameraList)selection.iterator().next();
				}
			}
			if (selected == null) {
				selected = data.cameras;
			}

			// The generator's current name is used and then advanced so that the next view gets a
			// different default.
			Camera view = new Camera(data.cameraNameGen.getCurrentName());
			data.cameraNameGen.nextName();
			view.setCameraState(camera);
			// Undo entries are recorded before each change: the delete entry lets undo remove the
			// view, and the selection entry restores the previous selection.
			Undo.insertUndoEntry_delete(data, selected, view);
			selected.add(view);
			Undo.insertUndoEntry_restoreSelection(data);
			data.selection.set(view);

			Undo.end(data);
		}
	}

}
