/*
 * Marks selected imported geometry as ignored for room extraction. The action is enabled only
 * while the deep selection holds ImportedGeom objects, and run sets each such object's imported
 * type to IGNORED between Undo.begin and Undo.end, under the write lock.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("Exclude from room extraction"));
	
	public IgnoreImportedGeom() {
		SelectionObserver.add(this, ImportedGeom.class);
		// Called once here so the enabled state matches the selection before the first selection
		// event arrives.
		update(null);
	}
	
	@Override
	public void update(Events e) {
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!data.selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Exclude from room extraction")); 
			
			Collection<ImportedGeom> geoms = data.selection.getDeepSelected(ImportedGeom.class);
			
			Undo.insertUndoEntry_propRestore(data, geoms, ImportedGeom.PROP_IMPORTED_TYPE);
			for (ImportedGeom geom : geoms) {
				geom.setImportedType(ImportType.IGNORED);
			}
			Undo.end(data);
		}
	}
}
