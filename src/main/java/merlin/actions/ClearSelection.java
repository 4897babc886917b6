/*
 * Clears the selection as a single undoable step, recording the previous selection first so undo
 * can restore it. The action is enabled only while something is selected, and this is rechecked on
 * each selection event.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ClearSelection extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl.intl("Clear Selection"));

	public ClearSelection(){
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	public void run(MerlinApp app, MerlinData data){
		try(MerlinData.WriteLock lock = data.lockWrite()){
			Undo.begin(Intl.intl("Clear Selection"));
			Undo.insertUndoEntry_restoreSelection(data);
			data.selection.clear();
			Undo.end(data);
		}
	}
	@Override
	public void update(Events events){
		MerlinData data = MerlinApp.getApp().getData();
		// With no data loaded, the enabled state is left unchanged.
		if (data == null)
			return;
		
		setEnabled(!data.selection.isEmpty());
	}
}
