/*
 * Merges the selected imported geometry objects into one object. The action listens for selection
 * changes on ImportedGeom and enables itself only when testSelection passes. Running it goes
 * through startUiMerge, which may warn about mixed import types, asks Delete to prepare removal of
 * the selection, builds the merged object with merge and picks its parent. The returned Runnable
 * then deletes and adds in one write lock and one undo step. An empty Optional means nothing is
 * changed.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.GeomNodesMerger;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.Deletion$DelStatus;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(),
			Intl.intl("Merge selected objects,-,Merge the selected objects into a single object."));

	/**
	 * Registers for selection events, then calls update(null) so the enabled state is correct
	 * before the first event arrives.
	 */
	public MergeImportedGeomAction() {
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	@Override
	public void update(Events e) {
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		setEnabled(testSelection(data));
	}

	/**
	 * True only when the selection holds at least one ImportedGeom after flattening, the filtered
	 * objects flatten to two or more elements, and the filtered collection reports itself
	 * exclusive.
	 */
	public static boolean testSelection(MerlinData data) {
		IFilteredCollection<IMerlinObj> objs = getObjs(data);
		return
			!data.selection.flatten(ImportedGeom.class).isEmpty()
			&& testFilteredSize(MerlinUtil.flatten(objs), el -> el >= 2)
			&& objs.isExclusive();
	}

	/**
	 * Keeps selected ImportedGeom objects, plus GeomComposite groups that lie below data.sceneGeom
	 * in the hierarchy.
	 */
	public static IFilteredCollection<IMerlinObj> getObjs(MerlinData data) {
		return data.selection.get(IMerlinObj.class, o -> {
			if (o instanceof ImportedGeom)
				return true;
			return o instanceof GeomComposite && data.hierarchy.isDescendent(data.sceneGeom, o);
		});
	}

	/**
	 * Tests the count of elements known to exist, and stops as soon as the predicate holds, so
	 * large collections are not walked in full. With el >= 2 and five elements, the tests at 0 and
	 * 1 fail, one element is consumed, and the test at 2 returns true. With one element, the tests
	 * at 0 and 1 fail, hasNext ends the loop, and the result is false.
	 */
	private static boolean testFilteredSize(Collection<?> l, IntPredicate test) {
		//Early exit test after a trivial number of iterations
		int i = 0;
		if (test.test(i))
			return true;
		for (Iterator<?> it = l.iterator(); it.hasNext(); ) {
			i++;
			if (test.test(i))
				return true;
			it.next();
		}
		return false;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Optional<Runnable> r = startUiMerge(app, data, getObjs(data));
		if (!r.isPresent())
			return;
		r.get().run();
	}

	/**
	 * Requires objs to flatten to at least one ImportedGeom, because the first one is read with
	 * iterator().next(). delObjs keeps the original selection, composites included, so the
	 * deletion removes the containers too.
	 */
	public static Optional<Runnable> startUiMerge(MerlinApp app, MerlinData data, Collection<IMerlinObj> objs) {
		Runnable returnVal = () -> {};
		Collection<IMerlinObj> delObjs = new ArrayList<>(objs);

		Collection<ImportedGeom> mObjs = MerlinUtil.flatten(objs, ImportedGeom.class);
		ImportType resultType = mObjs.iterator().next().getImportedType();
		{
			//Ensure all imported types are the same, or else prompt
			Collection<ImportType> types = theUtil.map(mObjs, el -> el.get(ImportedGeom.PROP_IMPORTED_TYPE));
			// With mixed types the most frequent one wins, so [A, A, B] gives A. Only result 0,
			// the OK option, continues. Cancel or closing the dialog returns empty.
			if (!theUtil.isUniform(types)) {
				Pair<ImportType, Integer> maxType = theUtil.getMaxOccurrence(types, ImportType.class);
				assert maxType != null;
				resultType = maxType.v1;
				int result = data.ui(
						() ->
						JOptionPane.showConfirmDialog(
								app.getActiveFrame(),
								String.format("<html>" + Intl.intl("The selected objects have different <b>Import Types</b>. The resulting object be assigned<br>\"%s\", which can be changed in the property panel."), maxType.v1.name),
								Intl.intl("Different BIM Types"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE));
				if (result != 0)
					return Optional.empty();
			}
		}

		// Any status other than SUCCESS aborts before anything is changed.
		Pair<Deletion$DelStatus, Runnable> delStatus = Delete.startUiDelete(app, data, delObjs, false);
		if (delStatus.v1 != Deletion$DelStatus.SUCCESS)
			return Optional.empty();

		// Deletion is deferred: nothing is removed until the returned Runnable runs.
		Runnable doDel = delStatus.v2;

		//Perform the merge
		ImportedGeom result = merge(mObjs, MerlinUtil.getName(delObjs.iterator().next()), resultType);

		//Determine where to add the result
		GeomComposite parent;
		{
			// The result goes under the common parent only if that parent is a GeomComposite below
			// sceneGeom. Otherwise it goes directly under sceneGeom.
			Object p = data.hierarchy.getCommonParent(delObjs);
			if (p instanceof GeomComposite && data.hierarchy.isDescendent(data.sceneGeom, p))
				parent = (GeomComposite)p;
			else
				parent = data.sceneGeom;
		}

		// Deleting before adding, both between Undo.begin and Undo.end under the write lock, makes
		// the whole merge one undoable step.
		returnVal = () -> {
			try (MerlinData.WriteLock l = data.lockWrite()) {
				Undo.begin(Intl.intl("Merge objects"));
				doDel.run();
				AddObject.add(data, parent, Collections.singleton(result));
				Undo.end(data);
			}
		};

		return Optional.of(returnVal);
	}

	/**
	 * Each object's display props are added with the same primitive count as its geometry, so
	 * props stay aligned with the merged primitives. The result is a clone of the first object,
	 * not the first object itself.
	 */
	public static ImportedGeom merge(Collection<ImportedGeom> objs, String name, ImportType resultType) {
		assert !objs.isEmpty();
		ImportedGeom result = objs.iterator().next();

		// A single object is returned as is: name and resultType are not applied.
		if (objs.size() == 1)
			return result;

		GeomNodesMerger nodes = new GeomNodesMerger();
		PropsBuilder finalProps = new PropsBuilder();

		for (ImportedGeom obj : objs) {
			IGeomNode geom = obj.getGeom();
			int n = geom.getNumPrims(7);
			finalProps.add(obj.getDisplayProps(), n);
			nodes.add(geom, n);
		}

		//Create the result object as a clone of the first object, using merged geometry and props
		IGeomNode g = nodes.finish();
		result = result.clone();
		result.setName(name);
		result.setGeom(g);
		result.setDisplayProps(finalProps.finalizeProps());
		result.setImportedType(resultType);
		return result;
	}
}
