/*
 * Replaces the imported texture coordinates of the deep-selected imported geometry objects with
 * default ones, as one undoable step done under the data write lock. The run first builds a new
 * geometry for each object and keeps only those whose geometry node actually changed. It then
 * records their geometry property for undo and assigns the new nodes. The selection observer and
 * update keep the action enabled only while such objects are selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver {
	/*-------------------------------------------------------------------------------------
	 * Static Members
	 *-------------------------------------------------------------------------------------*/

	/**
	 * A book-keeping object for standard options.
	 */
	public static final UIHook UI_HOOK = 
			new UIHook(new RemoveImportedUVAction(), 
					   Intl.intl("Remove Imported Texture Coordinates,-,Removes the imported texture coordinates attached to the object and uses default texture coordinates instead.")
					   );

	/*-------------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------------*/

	public RemoveImportedUVAction() {
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	/*-------------------------------------------------------------------------------------
	 * Selection Handling
	 *-------------------------------------------------------------------------------------*/

	/**
	 * access the objects to process;
	 */
	protected Collection<ImportedGeom> getObjs(final MerlinData data) {
		// Both update and run use this method, so the enabled state and the set of objects
		// processed come from the same selection query.
		return data.selection.getDeepSelected(ImportedGeom.class);
	}

	/**
	 * Find out if this operation should be enabled
	 */
	@Override
	public void update(final Events evts) {
		final MerlinApp appLink = MerlinApp.getApp();
		final MerlinData dataLink = appLink.getData();

		final boolean hasObjects = !getObjs(dataLink).isEmpty();

		setEnabled(hasObjects);
	}

	/*-------------------------------------------------------------------------------------
	 * Run Method
	 *-------------------------------------------------------------------------------------*/

	/*
	 * @see merlin.actions.AMerlinOp#run(merlin.MerlinApp, merlin.data.MerlinData)
	 */
	@SuppressWarnings("resource")
	@Override
	public void run(final MerlinApp appLink, final MerlinData dataLink) {
		// The lock is held while the new geometry is computed and assigned, so the selection and
		// geometry read here cannot change before setGeom.
		try(WriteLock lock = dataLink.lockWrite()) {
			Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));

			final Collection<ImportedGeom> objs = getObjs(dataLink);
			final Map<ImportedGeom, IGeomNode> map = new LinkedIdentityHashMap<>();
	
			for (final ImportedGeom ig : objs) {
				final IGeomNode updGeom = ig.getGeom();
				// The result is compared by reference on the next step: getting the same node back
				// counts as no change, and the object is left out of both the undo snapshot and
				// the assignment.
				final IGeomNode modGeom = updGeom.initUVElements(GeomUtil.DEFUV);
	
				//Record the objects that changed.
				if (updGeom != modGeom) {
					map.put(ig, modGeom);
				}
			}
			// If no object changed, no undo entry is made and no geometry is set, but the undo
			// group is still opened and closed.
			if (!map.isEmpty()) {
				// The property snapshot is taken before the setGeom loop, so it holds the old
				// geometry; doing the assignments first would make undo restore the new geometry.
				Undo.insertUndoEntry_propRestore(dataLink, new ArrayList<>(map.keySet()), ImportedGeom.PROP_GEOM);
				for (final Map.Entry<ImportedGeom,IGeomNode> e : map.entrySet()) {
					e.getKey().setGeom(e.getValue());
				}
			}
		
			Undo.end(dataLink);
		}
	}
}
