package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.Copy;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/** base for merlin transform manipulators; tracks the selection,
 * copy mode and the transform preview
 */
public abstract class ATransformManip extends MerlinProps implements ITransformMgr {

	/**
	 * Property keys fired to listeners of this tool.
	 */
	public final static Object SEL_CHANGED = "ATransformManip.SEL_CHANGED";
	public final static Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
	public final static Object CANCELLED = "ATransformManip.CANCELLED";
	public final static Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
	public final static Object COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
	public final static Object RANDOMIZE_COPIES = "RANDOMIZE_COPIES";

	protected abstract void reset();


	private final ModelView d_mv;
	private final GlobalDisplayMgr d_dispMgr;

	/** displays transform previews */
	private final GlobalDisplayMgr d_xformDispMgr;
	/**
	 * Starts empty, so isTransforming() is false until a selection is set.
	 */
	private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();

	/** flattened geometry of the transform selection */
	private Set<IMerlinGeomSrc> d_flattenedSel = Collections.emptySet();


	//copy mode props--------------------------------
	private boolean d_copyModeEnabled = false;
	/**
	 * Kept at 1 or more; when copy mode is off, transform() ignores it and uses 0 copies.
	 */
	private int d_copies = 1;//valid if copy mode enabled
	private boolean d_randomizeCopies = true;


	//cached values--------------------------------
	/**current composite DOF of all volumes that will be transformed*/
	private final CachedValue<IDOF> d_dof = new CachedValue<>();

	/**transform change
	 * the parameter specifies the iteration of being run, 0 indicates
	 * the first object being transformed
	 */
	private IntFunction<ITransform> d_getXform =
			(iteration) -> TransformUtil.IDENTITY;

	/**
	 * Both are cleared when the transform changes. Only d_isTransforming is also cleared on
	 * selection change, because validity depends on the transform alone.
	 */
	private final CachedValue<Boolean> d_isTransforming = new CachedValue<>();
	private final CachedValue<Boolean> d_canTransform = new CachedValue<>();

	/** active only during a transform preview */
	private ITransformPreview d_xformPreview;

	public ATransformManip(
			ModelView mv,
			GlobalDisplayMgr displayMgr,
			GlobalDisplayMgr xformPreview) {
		d_dispMgr = displayMgr;
		d_mv = mv;
		d_xformDispMgr = xformPreview;
	}

	/** activates tool
	 */
	@Override
	public void activate() {
		// Each activation starts out of copy mode with one copy, selecting the objects that
		// TransformAction accepts from the current data.
		pause();
		setCopyMode(false);
		setNumCopies(1);
		this.setSelection(TransformAction.getValidObjs(MerlinApp.getApp().getData()));
		resume();
	}


	@Override
	public void deactivate() {
		//this only clears the selection, so it is listened to by the
		//model and displays
		this.setSelection(Collections.emptyList());
	}

	/**select operands that are to be transformed
	 * @param sel selection IMerlinObj
	 */
	public void setSelection(Collection<? extends IMerlinObj> sel) {
		// If the lock is not obtained, the call is ignored; release() runs only after a successful
		// lock.
		if (!lock())
			return;
		d_selection = sel;
		// Identity set, so isTransforming(Object) matches by reference rather than equals.
		d_flattenedSel = new IdentityHashSet<>(TransformAction.getGeom(MerlinApp.getAppData(), d_selection));
		d_isTransforming.clear();
		d_dof.clear();
		endPreview();
		firePropChanged(SEL_CHANGED);
		release();
	}

	@Override
	public Collection<? extends IMerlinObj> getSelection() {
		return d_selection;
	}

	/**for copy/paste
	* @param num number of copies if copymode is set, should be >=1*/
	public void setNumCopies(int num) {
		// The unchanged check comes before the lock, so setting the same value fires no event.
		if (num == d_copies)
			return;
		if (!lock())
			return;
		assert(num >= 1);
		d_copies = num;
		firePropChanged(COPY_MODE_CHANGED);
		release();
	}

	/**if in copy mode, number of transformations that should be made*/
	public int getNumCopies() {
		return d_copies;
	}

	/** true if transformed copies are made instead of
	* moving the original objects
	*/
	public boolean getCopyMode() {
		return d_copyModeEnabled;
	}

	public void setCopyMode(boolean enable) {
		if (enable == d_copyModeEnabled)
			return;
		if (!lock())
			return;
		d_copyModeEnabled = enable;
		// Entering copy mode always leaves at least one copy.
		if (d_copyModeEnabled && d_copies < 1)
			d_copies = 1;
		if (d_xformPreview != null)
			d_xformPreview.setCopyMode(enable);
		firePropChanged(COPY_MODE_CHANGED);
		release();
	}

	public void setRandomizeCopies(boolean enable) {
		if (enable == d_randomizeCopies) {
			return;
		}
		if (!lock()) {
			return;
		}
		d_randomizeCopies = enable;
		firePropChanged(RANDOMIZE_COPIES);
		release();
	}

	public boolean getRandomizeCopies() {
		return d_randomizeCopies;
	}


	/** clear state, ex. if transform mode is cancelled.
	* Fires changed event for {CANCELLED}
	*/
	public void cancel() {
		localReset();
		firePropChanged(CANCELLED);
	}

	/**resets the current transform and cached values and
	 * ends the preview. This is called either when a transformation
	 * is committed or cancelled
	 */
	final void localReset() {
		// The transform goes back to identity and the caches are cleared before the subclass
		// reset. The preview is ended last.
		d_dof.clear();
		d_getXform = (iteration) -> TransformUtil.IDENTITY;
		d_canTransform.clear();
		d_isTransforming.clear();
		reset();
		endPreview();
	}

	/**ends current transform preview*/
	private void endPreview() {
		// Removes preview displays and scene transforms; manip boxes are re-shown only when a
		// preview was running.
		for (IMerlinDispMgr dispMgr : d_xformDispMgr.getManagers()) {
			dispMgr.removeAll();
		}
		applyToScenes((scene) -> {
			scene.setTransform(null);
		});
		if (d_xformPreview != null) {
			d_mv.setVisible(ManipMgr.FILTER_TYPE, true, false);
			d_xformPreview.end();
			d_xformPreview = null;
		}
	}

	/**transforms all selected objects using the active frame as dialog parent
	 * @param callAfterUndoEntry run after the transform is applied
	 */
	@Override
	public void commit(Runnable callAfterUndoEntry) {
		transform(Application.getApp().getActiveFrame(), callAfterUndoEntry);
	}


	/**transforms all selected objects by the current transformation;
	 * in copy-mode, a number of copies is created instead.
	 * the transform is reset afterwards
	 * @param parent where dialogs can be shown
	 * @param callAfterUndoEntry run after the transform is applied
	 */
	public void transform(Component parent, Runnable callAfterUndoEntry) {
		// Even with nothing selected, state is reset and the callback still runs.
		if (d_selection.isEmpty()) {
			localReset();
			callAfterUndoEntry.run();
			return;
		}

		// 0 copies means the originals are moved. The array always holds at least one transform:
		// copy mode with 3 copies gives transforms for iterations 0, 1 and 2, and no copy mode
		// gives just iteration 0.
		int tmpCopies = getCopyMode() ? getNumCopies() : 0;

		int xformIters = tmpCopies > 0 ? tmpCopies : 1;
		TransformInfo[] xforms = new TransformInfo[xformIters];

		// Transforms, objects, copies and randomize are captured now, so later modify() calls
		// don't change what the queued operation applies.
		for (int i = 0; i < xforms.length; ++i) {
			xforms[i] = d_getXform.apply(i).getInfo();
		}
		String manipName = getActionName();
		List<IMerlinObj> objs = new ArrayList<>(d_selection);
		boolean randomize = d_randomizeCopies;
		int copies = tmpCopies;
		UIHook.run(parent, "ATransformManip.transform", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				// The scenario warning is only shown; the copy still proceeds.
				if (getCopyMode() && data.scenarios.anyOverriden(objs)) {
					Copy.showScenarioWarning(app.getActiveFrame());
				}

				// The whole undo entry is built while holding the write lock, and the lock is
				// closed even if the transform throws.
				try (MerlinData.WriteLock l = data.lockWrite()) {
					String opName = copies > 0 ? Intl.intl("Copy") + "/" + manipName : manipName;
					Undo.begin(opName);
					Undo.insertUndoEntry_restoreSelection(data);

					List<EgressRoom> rm = new ArrayList<>();
					List<List<IMerlinObj>> tranformedObjs = TransformAction.transform(MerlinApp.getApp(), data, rm::add, objs, copies, xforms);

					// Only new copies get fresh seeds, and only when randomizing is on.
					if (copies > 0 && randomize) {
						for (List<IMerlinObj> objSet : tranformedObjs) {
							for (ICompElement elem : MerlinUtil.flatten(objSet, ICompElement.class, MerlinUtil::canRandomize)) {
								elem.setProp(MerlinData.SEED, MerlinUtil.newSeed());
							}
						}
					}


					// Topology is updated before the collected rooms are cleaned up.
					data.updateTopology();


					//clean up the rooms collected during the transform
					rm.forEach(EgressRoom::cleanupModel);


					Undo.end(data);
				}
				//clear local state
				localReset();
				callAfterUndoEntry.run();


				ATransformManip.this.firePropChanged(OBJS_TRANSFORMED);
			}
		}, 4);
	}




	/** creates a new preview if some objects are being transformed
	 */
	private void tryBegin() {
		// Only one preview exists at a time. It is created only once the transform is non-identity
		// and invertible.
		if (d_xformPreview != null) {
			//preview already started
			return;
		}
		if (isTransforming() && isTransformValid()) {
			//bboxes
			LinkedIdentityHashSet<IMutableGeomSrc> flatSel = new LinkedIdentityHashSet<>(
					MerlinUtil.flatten(d_flattenedSel, IMutableGeomSrc.class));
			//hide manip boxes
			d_mv.setVisible(ManipMgr.FILTER_TYPE, false, false);
			d_xformPreview = d_dispMgr.getTransformPreview(d_xformDispMgr, flatSel, d_copyModeEnabled);

		}
	}

	/** true if there is a selection and the first transform is not identity
	 */
	@Override
	public boolean isTransforming() {
		// Cached until the selection or transform changes; only iteration 0 is checked.
		return d_isTransforming.get(() -> {
			if (d_selection.isEmpty()) {
				return false;
			} else {
				return !d_getXform.apply(0).isIdentity();
			}
		});
	}


	/** true if obj is part of the selection being moved; always false in copy mode
	 * @param obj
	 * @return
	 */
	@Override
	public boolean isTransforming(Object obj) {

		// Originals stay in place in copy mode, so none of them count as being moved.
		return isTransforming() && !getCopyMode() && d_flattenedSel.contains(obj);
	}





	/** if obj is a current handle, get the current manip obj, else return same obj
	 * @param obj scene obj
	 */
	@Override
	public Object getProxySource(Object obj) {
		// Lets a handle of the current manipulator stand in for the object being manipulated.
		if (obj instanceof IHandle) {
			ManipMgr wm = d_mv.getManipMgr();
			if (wm.getCurrentHandles().contains(obj)) {
				return wm.getCurrentManipObj();
			}
		}
		return obj;
	}


	/** groups the DOFs of the flattened selection together into a single composite DOF
	 */
	@Override
	public IDOF getDOF() {
		return d_dof.get(() -> {
			return getDOF(d_flattenedSel);
		});
	}


	private static IDOF getDOF(Collection<? extends IMutableGeomSrc> objs) {
		// LinkedHashSet drops DOFs shared by several sources and keeps them in selection order.
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IMutableGeomSrc src : objs) {
			dofs.add(src.getGeom().getDOF());
		}
		return IDOF.group(dofs);
	}



	/** sets transformation of tool and starts or updates the preview
	 * @param getXform called when the transform is needed; the parameter[0-n) indicates
	 * which transform is currently being retrieved
	 */
	@Override
	public void modify(IntFunction<ITransform> getXform) {
		d_getXform = getXform;
		d_isTransforming.clear();
		d_canTransform.clear();
		tryBegin();
		if (d_xformPreview != null) {
			// The preview shows only iteration 0; an invalid transform is shown as identity.
			ITransform initialXform = isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
			Matrix4d xformedMat = initialXform.toMatrix(false);
			d_xformPreview.setTransform(xformedMat);
			applyToScenes((scene) -> {
				scene.setTransform(xformedMat);
			});
		}
		firePropChanged(TRANSFORM_CHANGED);
	}

	/**applies procedure to all scenes of the preview display managers*/
	private void applyToScenes(Consumer<ModelScene> procedure) {
		for (IMerlinDispMgr dispMgr : d_xformDispMgr.getManagers()) {
			dispMgr.getScenes(procedure);
		}
	}

	/** @return true if the first transform passed via {@link #modify(IntFunction)} is not identity and is invertible,
	 * false if not
	 */
	@Override
	public boolean isTransformValid() {
		// Cached until the next modify(); iteration 0 must be non-identity and invertible.
		return d_canTransform.get(() -> {
			ITransform firstXform = d_getXform.apply(0);
			//if not identity, if is invertible
			return !firstXform.isIdentity() && firstXform.isInvertible();
		});
	}

	/**@return name to show in undo entries*/
	protected abstract String getActionName();
}
