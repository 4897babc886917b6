/*
 * Applies a fixed set of option flags, with a fixed boolean state, to every ImportedGeom in the
 * deep selection. Each instance holds a label, a flag mask and the state; run applies them under
 * the write lock and uses the label as the undo name.
 */
package merlin.actions;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Sets option flags on the selected imported geometry objects. */
public class ImportedGeomOpts extends AMerlinOp implements IEventObserver {
	private final String d_name;
	private final int d_options;
	private final boolean d_state;
	
	public ImportedGeomOpts(String name, boolean state, int options) {
		super();

		d_name = name;
		d_options = options;
		d_state = state;
		SelectionObserver.add(this, ImportedGeom.class);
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
			Undo.begin(d_name); 
			
			Collection<ImportedGeom> geoms = data.selection.getDeepSelected(ImportedGeom.class);
			
			// The restore entry is inserted while each object's options still hold their prior
			// values, before the loop writes the new ones.
			Undo.insertUndoEntry_propRestore(data, geoms, ImportedGeom.PROP_OPTIONS);
			for (ImportedGeom geom : geoms) {
				geom.setOptions(d_state, d_options);
			}
			
			Undo.end(data);
		}
	}

}
