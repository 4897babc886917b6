/*
 * Turns the selected imported geometry into transient obstacles (EgressBlockage) and files them
 * under blockage groups that mirror the scene hierarchy. The action is enabled while the selection
 * holds imported geometry and the filtered object set reports itself exclusive. On run it asks
 * whether to merge and whether to delete the sources, then records every new obstacle and any
 * missing mirror group in a map keyed by target group. Only after all dialogs have closed does it
 * take the write lock, open one undo step, run the pending deletion and add each group's new
 * children.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.gui.framework.Deletion$DelStatus;

public class ConvertToBlockage extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ConvertToBlockage(), Intl.intl("Convert to Transient Obstacle...,-,Converts the selected objects into Obstacles whose effect on occupants can change over time."));

	public ConvertToBlockage()
	{
		super();
		// Selection changes involving ImportedGeom trigger update, and the update(null) call below
		// sets the enabled state once at construction.
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		IFilteredCollection allObjs = MergeImportedGeomAction.getObjs(data);
		setEnabled(data.selection.flatten(ImportedGeom.class).size() > 0 && allObjs.isExclusive());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		LinkedIdentityHashMap<EgressBlockageComp, Collection<ICompElement>> toAdd = new LinkedIdentityHashMap<>();

		// Anything other than Yes or No counts as cancel, so closing a dialog with its window
		// button also aborts the action.
		IntPredicate isCancel = (int choice) -> (choice != JOptionPane.YES_OPTION && choice != JOptionPane.NO_OPTION);

		Collection<IMerlinObj> selection = new ArrayList<>(MergeImportedGeomAction.getObjs(data));
		Collection<ImportedGeom> selectedGeoms = MerlinUtil.flatten(selection, ImportedGeom.class);

		boolean merge = false;
		
		// Ask if user wishes to merge
		if (selectedGeoms.size() > 1)
		{
			// The default button depends on how many objects were selected. One selected group
			// holding three geometries defaults to Yes (merge); three separately selected
			// geometries default to No.
			int mergeGeom = data.ui(() -> 
				guiUtil.showConfirmDialog(app.getActiveFrame(),
						"<html>"+Intl.intl("Would you like to merge the selected objects into a single obstacle?<br>Select <b>No</b> to create multiple obstacles."),
						Intl.intl("Merge into Single Obstacle?"),
						JOptionPane.YES_NO_CANCEL_OPTION, selection.size() == 1 ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION));
			if (isCancel.test(mergeGeom))
				return;
			merge = (mergeGeom == JOptionPane.YES_OPTION);
		}
		
		// Ask if user wishes to delete source
		Runnable postDeletePcb = () -> {};
		int delOption = data.ui(()->JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Do you want to delete the source objects?"), Intl.intl("Delete Source Objects?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
		if (isCancel.test(delOption))
			return;

		boolean delete = (delOption == JOptionPane.YES_OPTION);

		// Set delete start point
		if (delete)
		{
			// The deletion is only prepared here. The returned runnable performs it later inside
			// the undo step, and any status other than SUCCESS ends the action before anything is
			// built.
			Pair<Deletion$DelStatus, Runnable> delData = Delete.startUiDelete(app, data, selection, false);
			if (delData.v1 != Deletion$DelStatus.SUCCESS)
				return;
			else
				postDeletePcb = delData.v2;
		}
		
		// Convert each geometry to an obstacle and add it to the obs data
		BiConsumer<EgressBlockageComp, ImportedGeom> convertAndAddEgrGeomToGroup = (group, geomObj) -> {		
			EgressBlockage geomObs = new EgressBlockage(geomObj.getName());
			geomObs.setProp(EgressBlockage.DISPLAY_TYPE, EgressBlockage.DisplayType.CAD_GEOM);
			geomObs.setProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, true);
			geomObs.setProp(EgressBlockage.CAD_GEOM, geomObj.getDisplayGeom());
			// Obstacles pile up per target group, and a group's list is created the first time
			// something targets it.
			toAdd.computeIfAbsent(group, k -> new ArrayList<>()).add(geomObs);
		};

		// If the user wishes to merge then merge collection
		IdentityHashMap<Object, EgressBlockageComp> origObjs = new IdentityHashMap<>();
		// origObjs maps each scene group to its blockage mirror for this run, so several
		// geometries under one parent share a single mirror group.
		if (merge)
		{
			// Create the new imported geometry object
			ImportedGeom newGeom = MergeImportedGeomAction.merge(selectedGeoms, MerlinUtil.getName(selection.iterator().next()), ImportType.OBSTRUCTION);

			// Find the parent of the new object if needed
			Object parent = data.hierarchy.getCommonParent(selection);
			// The merged obstacle goes under the mirror of the selection's common parent only when
			// that parent lies inside sceneGeom and is not sceneGeom itself. Otherwise it goes
			// straight into data.blockages.
			EgressBlockageComp directParent = parent != null && data.hierarchy.isDescendent(data.sceneGeom, parent) && parent != data.sceneGeom ? getMirroredGroup(data, origObjs, toAdd, parent) : data.blockages;

			convertAndAddEgrGeomToGroup.accept(directParent, newGeom);
		}
		else
		{
			for (ImportedGeom geomObj : selectedGeoms)
			{
				Object parent = data.hierarchy.getParent(geomObj);
				// Without merging, each obstacle follows its own geometry's parent, so a selection
				// spread over two groups yields two mirror groups.
				EgressBlockageComp group = parent != null ? getMirroredGroup(data, origObjs, toAdd, parent) : data.blockages;
				convertAndAddEgrGeomToGroup.accept(group, geomObj);
			}
		}		

		try (MerlinData.WriteLock pcb = data.lockWrite())
		{
			// Start undo after all ui operations are complete
			Undo.begin(Intl.intl("Convert to Obstacles"));
			// The deletion runs after Undo.begin, so removing the sources and adding the obstacles
			// undo together.
			postDeletePcb.run();

			// Now that objects are created, add them to the scene
			for (Map.Entry<EgressBlockageComp, Collection<ICompElement>> entry : toAdd.entrySet())
			{			
				// getMirroredGroup records each new group under its parent's entry before any
				// obstacle is recorded under the new group's own entry.
				AddObject.add(data, entry.getKey(), entry.getValue());				
			}			
			Undo.end(data);
		}
	}

	/**
	 * Returns the blockage group mirroring the given scene group, creating it
	 * (and any missing parent groups) if needed.
	 */
	private static EgressBlockageComp getMirroredGroup(MerlinData data,
			Map<Object, EgressBlockageComp> origObjs, 
			Map<EgressBlockageComp, Collection<ICompElement>> toAdd, Object target)
	{
		// Recursion stops at sceneGeom, whose mirror is the root blockage collection.
		if (target == data.sceneGeom)
			return data.blockages;

		EgressBlockageComp mirrored = origObjs.get(target);
		if (mirrored != null)
			return mirrored;

		// Reuse an existing mirrored group if one is already present
		EgressBlockageComp fromTypeAPaster = data.hierarchy
				.findExistingGroup(data, EgressBlockageComp.class, data.blockages, target, data.sceneGeom).orElse(null);
		// An already existing mirror group is cached and reused, so repeated conversions fill one
		// group instead of creating duplicates.
		if (fromTypeAPaster != null)
		{
			origObjs.put(target, fromTypeAPaster);
			return fromTypeAPaster;
		}

		EgressBlockageComp copy = new EgressBlockageComp(MerlinUtil.getName(target));
		// The new group is cached before its parent chain is resolved, so later geometries with
		// the same parent reuse it.
		origObjs.put(target, copy);

		// Mirroring the parent first builds any missing ancestor groups, each registered under its
		// own parent. The new group is then queued under that parent's mirror.
		EgressBlockageComp parentMirror = getMirroredGroup(data, origObjs, toAdd, data.hierarchy.getParent(target));
		toAdd.computeIfAbsent(parentMirror, k -> new ArrayList<>()).add(copy);
		return copy;
	}
}
