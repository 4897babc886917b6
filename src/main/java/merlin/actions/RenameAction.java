/*
 * Renames the renameable named objects in the current selection through a rename dialog, then
 * applies the generated names under the write lock as one undoable step. The dialog gets a
 * callback that exposes the data hierarchy, object type strings, name validators and unique-name
 * groups. Names are applied by a RenameOp, and its reverse op is inserted into the undo group. A
 * static rename method offers the same validation and undo handling without the interactive
 * dialog, and update enables the action only while something renameable is selected.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import java.util.OptionalLong;

import merlin.EntryPoint$INameGroup;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.RenameDialog;
import thunderheadeng.gui.RenameDialog.ICallback;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * An operation to rename objects that come from the selection.
 */
public class RenameAction extends AMerlinOp implements IEventObserver {
	/*-------------------------------------------------------------------------------------
	 * Static Members
	 *-------------------------------------------------------------------------------------*/

	/**
	 * A book-keeping object for standard options.
	 */
	public static final UIHook UI_HOOK = 
			new UIHook(
					new RenameAction(), 
					Intl.intl("&Rename...,-,Rename selected objects")
			);

	/*-------------------------------------------------------------------------------------
	 * Data
	 *-------------------------------------------------------------------------------------*/

	private static final EnumSet<RenameDialog.DefaultKeywordOpts> s_allowedKeywords = 
			EnumSet.complementOf(EnumSet.of(RenameDialog.DefaultKeywordOpts.SELECTION_IX));

	/*-------------------------------------------------------------------------------------
	 * Setup Methods
	 *-------------------------------------------------------------------------------------*/

	public RenameAction() {
		// Listens for selection changes of named objects, then sets the initial enabled state.
		SelectionObserver.add(this, INamed.class);
		update(null);
	}

	/*-------------------------------------------------------------------------------------
	 * Run Method
	 *-------------------------------------------------------------------------------------*/

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void run(final MerlinApp appFrame, final MerlinData data) {
		// The assert relies on update having disabled the action when nothing renameable is
		// selected.
		final Collection<INamed> objs = getRenameObjs(data);
		assert !objs.isEmpty();
		// The array fixes the object order, so the index of each generated name lines up with its
		// object.
		final INamed[] arrayObjs = theUtil.toArray(objs, INamed.class);

		final ICallback<INamed> u = getRenameCallback(data);
		// The keyword list is built from every default keyword except SELECTION_IX.
		final List nameKW = RenameDialog.getDefaultKeywords(u, objs, s_allowedKeywords);
		final RenameDialog dlg = new RenameDialog(appFrame.getActiveFrame(), u, nameKW, objs);

		if (dlg.doModal() != 1) return; //cancelled

		// The returned names line up by index with arrayObjs, and a null entry leaves that object
		// out of the rename.
		final List<String> newNameList = dlg.generateNames(arrayObjs);
		if (newNameList.isEmpty()) return;

		// muck around to trim off all the nulls as we process to get what we can.
		try (WriteLock lock = data.lockWrite()) {
			assert newNameList.size() == arrayObjs.length;

			// Pairs each object with its name and drops null names; for objects [x, y, z] and
			// names ["A", null, "C"] this gives (x, "A") and (z, "C"), and y keeps its current
			// name.
			final List<Pair<INamed,String>> objNameList =
				IntStream.range(0, arrayObjs.length).<Pair<INamed, String>>filter(ix->(newNameList.get(ix) != null))
							.<Pair<INamed, String>>mapToObj(ix->new Pair<>(arrayObjs[ix], newNameList.get(ix)))
						.toList();

			// The pairs are split back into two index-aligned lists, which is the form RenameOp
			// expects.
			RenameAction.renameImpl(
					data,
			objNameList.stream().<INamed>map(p->p.v1).toList(),
			objNameList.stream().<String>map(p->p.v2).toList()
			);
		}
	}

	private static ICallback<INamed> getRenameCallback(final MerlinData data) {

		/**
		 * A filter used to select objects to get various callback typeStrings from.
		 */
		return new ICallback<INamed>() {
			@Override
			public Object getRoot(final INamed ro) {
				// Returns the second element of the object's hierarchy path, so for a path [a, b,
				// c] the result is b; a missing path or one shorter than two elements gives null.
				final Object[] path = data.hierarchy.getPath(ro);
				if (path == null || path.length < 2) return null;
				return path[1];
			}
	
			public List<Object> flattenHierarchy(final Object root) {
				// get the children
				final Collection<Object> childs = data.hierarchy.getChildren(root);
	
				// Returns every descendant below the root, flattened, not just its direct
				// children.
				return MerlinUtil.flatten(childs).stream().toList();
			}
	
			public Object getParent(final Object ro) {
				return data.hierarchy.getParent(ro);
			}
	
			@SuppressWarnings("unchecked")
			public List<Object> getChildren(final Object parent) {
				// get the children
				final Collection<Object> childs = data.hierarchy.getChildren(parent);
	
				return childs.stream().toList();
			}
	
			public String getName(final Object ro) {
				return MerlinUtil.getName(ro);
			}
	
			@Override
			public String getTypeString(final INamed ro) {
				return EntryPointFactory.get(ro).getTypeString(data, ro);
			}
	
			@Override
			public OptionalLong getResultsId(final INamed ro) {
				OptionalLong olong;
				if (ro instanceof IMerlinObj o) {
					final long rid = o.getResultsId();
					// A results id of -1 is treated as none and reported as an empty OptionalLong,
					// as is any object that is not an IMerlinObj.
					olong = (rid == -1L)?OptionalLong.empty():OptionalLong.of(rid);
				} else {
					olong = OptionalLong.empty();
				}

				return olong;
			}
	
			@Override
			public Predicate<String> getNameValidator(final INamed ro) {
				return EntryPointFactory.get(ro).getNameValidator(data, ro);
			}
	
			@Override
			public Object getUniqueNameGroup(final INamed ro) {
				return EntryPointFactory.get(ro).getUniqueNameGroup(data, ro);
			}
	
			@SuppressWarnings("unchecked")
			public Collection<?> getGroupObjs(final Object g) {
				// Only EntryPoint$INameGroup groups can list their members; any other group object
				// yields an empty list.
				return (g instanceof EntryPoint$INameGroup)?((EntryPoint$INameGroup)g).get(data):Collections.emptyList();
			}
		};
	}

	private static void renameImpl(final MerlinData data, final List<? extends INamed> objs, final List<String> names) {
		// Skipping an empty list avoids an undo group that holds no change.
		if (objs.isEmpty()) return; //sanity check.

		Undo.begin(Intl.intl("Rename"));
		final RenameOp op = new RenameOp(objs,names,true);
		op.perform();
		// The op has already been performed, so the inserted entry is its reverse, which restores
		// the names captured when the op was built.
		Undo.insertEntry(data, op.getReverseOp());
		Undo.end(data);
	}

	/**
	 * A utility method providing programmatic access to renaming objects.
	 * 
	 * @param data the data model we are renaming in.
	 * @param w a window for the dialog
	 * @param cluster the objects we are renaming
	 * @param baseName the base name
	 * @return true if all objects were properly named, false otherwise. If nothing was selected, true is returned.
	 */
	public static boolean rename(final MerlinData data, final Window w, final Collection<? extends INamed> cluster, final String baseName) {
		// With nothing to rename, the method returns true without showing anything.
		if (cluster.isEmpty()) return true;

		// The name function ignores its argument, so every object is offered the same base name;
		// an empty result returns false and renames nothing.
		final Optional<Function<INamed,String>> _fcn = RenameDialog.validateNames(w, getRenameCallback(data), cluster, (room)-> baseName);
		if (_fcn.isEmpty()) return false;

		final Function<INamed,String> fcn = _fcn.get();
		// Objects for which the validated function gives null are dropped; if none remain, false
		// is returned before any undo group opens.
		final IFilteredCollection<INamed> objs = theUtil.filter(cluster, (n)-> fcn.apply(n) != null);
		if (objs.isEmpty()) return false;

		// The names are computed by streaming the same filtered collection, so they line up by
		// index with the object list given to RenameOp.
		final List<String> newNames = objs.stream().map(fcn).toList();
		Undo.begin(Intl.intl("Rename"));
		final RenameOp op = new RenameOp(new ArrayList<>(objs),newNames,true);
		op.perform();
		Undo.insertEntry(data, op.getReverseOp());
		Undo.end(data);

		// True only if every object got a name; with a cluster of 5 where 4 were named, those 4
		// are renamed and false is returned.
		return objs.size() == cluster.size();
	}

	public static Predicate<INamed> getIsRenameableFilter(final MerlinData data) {
		// Whether an object can be renamed is decided by its own entry point's canRename check.
		return (final INamed obj)-> EntryPointFactory.get(obj).tvEntryPoint.canRename(data, obj);
	}

	private static boolean testShouldEnable(final MerlinData data, final Collection<INamed> objs) {
		return (!objs.isEmpty());
	}

	private static Collection<INamed> getRenameObjs(final MerlinData data) {
		// Only selected named objects that pass the renameable filter count, both for enabling the
		// action and for the run.
		return data.selection.get(INamed.class, getIsRenameableFilter(data));
	}

	@Override
	public void update(final Events evts) {
		final MerlinData data = MerlinApp.getAppData();
		setEnabled(testShouldEnable(data, getRenameObjs(data)));
	}
}
