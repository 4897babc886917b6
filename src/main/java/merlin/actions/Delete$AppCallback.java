/*
 * Adapts MerlinData to the generic Deletion framework. Per-object queries such as root, category,
 * undoability, required type and deletion errors go to the EntryPoint that EntryPointFactory
 * returns for the object. Parent and child queries go through md.hierarchy. Before deleting,
 * gatherAddObjs may ask whether to rebuild egress rooms and doors from the discharge rooms of
 * deleted elevators. performDelete then takes the write lock, opens one "Delete" undo block,
 * records and clears the selection, calls delete, and adds the replacement objects that are egress
 * comps. delete first inserts undo records that restore surviving dependents' references, then
 * redirects those references, and finally removes each doomed object.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.MerlinComboBox;
import merlin.gui.ShowObjectsDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.DependencyCallback;
import thunderheadeng.gui.framework.Deletion$DelInfo;
import thunderheadeng.gui.framework.Deletion$IAppCallback;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

/** Supplies the Deletion framework with the application's domain, object hierarchy and UI specifics. */
class Delete$AppCallback implements Deletion$IAppCallback<MerlinData, IMerlinObj> {
	/**
	 * The data model that every callback method reads or changes, fixed at construction, so a
	 * callback instance serves a single MerlinData.
	 */
	private final MerlinData md;
	
	Delete$AppCallback(MerlinData md) {
		this.md = md;
	}
	
	/**
	 * The filter asks each object's own EntryPoint whether that object may appear in referencing
	 * lists for md.
	 */
	public Predicate<? super IMerlinObj> getUiDependentObjFilter() {
		return obj -> EntryPointFactory.get(obj).canShowInReferencingLists(md, obj);
	}
	
	@Override
	public MerlinData getDomain() {
		return md;
	}
	
	public Class<IMerlinObj> getObjType() {
		return IMerlinObj.class;
	}
	
	public DepSnapshot<MerlinData> takeDependencySnapshot() {
		return md.takeFullDependencySnapshot();
	}
	
	@Override
	public Composite<? extends IMerlinObj> getRoot(IMerlinObj t) {
		return EntryPointFactory.get(t).getRootComposite(md);
	}
	
	@Override
	public IMerlinObj getParent(Object obj) {
		// The cast assumes any hierarchy parent is an IMerlinObj or null; a parent of another type
		// throws ClassCastException.
		return (IMerlinObj) md.hierarchy.getParent(obj);
	}
	
	@Override
	public Collection<? extends IMerlinObj> getChildren(IMerlinObj t) {
		return theUtil.filter(md.hierarchy.getChildren(t), IMerlinObj.class);
	}
	
	@Override
	public String getDisplayName(IMerlinObj t) {
		return MerlinUtil.getName(t);
	}
	
	@Override
	public String getCategoryName(IMerlinObj t) {
		return EntryPointFactory.get(t).getCategoryName(md, t);
	}
	
	public boolean isGroup(Object t) {
		// Any Composite counts as a group, whatever its members and even when it is empty.
		return t instanceof Composite;
	}
	
	@Override
	public boolean isAutoDeleteGroup(IMerlinObj t) {
		return EntryPointFactory.get(t).isAutoDeleteGroup(md, t);
	}
	
	public int getNumChildren(Object t) {
		return md.hierarchy.getNumChildren(t);
	}
	
	public Collection<? extends IMerlinObj> flatten(Collection<?> coll) {
		return MerlinUtil.flatten(coll, IMerlinObj.class);
	}
	
	public <T> Collection<? extends T> flatten(Collection<?> coll, Class<T> type) {
		return MerlinUtil.flatten(coll, type);
	}
	
	@Override
	public boolean isDeletionUndoable(IMerlinObj obj) {
		return EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
	}
	
	public <T> Class<? super T> getDomainRequiredType(T t) {
		return EntryPointFactory.get(t).getDomainRequiredType(md, t);
	}
	
	public Exception getDeletionError(Object t) {
		return EntryPointFactory.get(t).getDeletionErr(md, t);
	}
	
	public void showObjects(Window parent, String desc, Collection<? extends IMerlinObj> coll) {
		ShowObjectsDlg dlg = new ShowObjectsDlg(parent, md, desc, "", false, true, coll);
		dlg.doModal();
	}

	public <T extends IMerlinObj> guiComboBox<T> newComboBox(Class<?> type, List<T> objs, String nullVal) {
		// The supplier ignores its argument and captures objs itself, so every call returns that
		// same list object.
		MerlinComboBox<T> result = new MerlinComboBox<>(md, type, any -> objs);
		result.setNullName(nullVal);
		return result;
	}
	
	public <T extends IMerlinObj> Comparator<T> getSorter(Collection<? extends T> coll) {
		return MerlinUtil.getSorter(md, coll);
	}
	
	public Collection<? extends IMerlinObj> gatherAddObjs(Deletion$DelInfo<MerlinData, IMerlinObj> delInfo) throws CancelledException {
		// special case:  when user deletes Elevators, give them the option of re-adding the rooms used to create the Elevator
		Collection<? extends Elevator> elevs = MerlinUtil.flatten(delInfo.delObjs(), Elevator.class);
		// With no elevators among the deleted objects the user is not asked and an empty list is
		// returned.
		if (!elevs.isEmpty()) {
			// ask user if they want to convert the elevator discharge rooms into egress rooms
			int result = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Would you like to restore the rooms used to create the deleted elevators?"), Intl.intl("Restore Original Rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes returns rooms and doors for every deleted elevator and No falls through to the
			// empty list; Cancel, or closing the dialog (CLOSED_OPTION), throws CancelledException
			// out of this method.
			if (result == JOptionPane.YES_OPTION) {
				List<IEgressComp> result2 = new ArrayList<IEgressComp>();
				for (Elevator elev : elevs) {
					// add discharge room to egress comps
					convertElevatorDischargeComps(elev, result2);
				}
				// Only new comps are built here; nothing is added to md until performDelete.
				return result2;
			} else if (result != JOptionPane.NO_OPTION)
				throw new CancelledException();
		}
		
		return Collections.emptyList();
	}
	
	/** Adds egress comps for the discharge room of @param elev and its elevator doors to @param comps. */
	private void convertElevatorDischargeComps(Elevator elev, List<IEgressComp> comps) {
		ElevatorRoom room = elev.getDischargeRoom();
		String name = room.getName();
		
		comps.add(new EgressRoom(name, room.getModel(), 0));
		
		// One EgressDoor per elevator door of the discharge room, copying its name, both room
		// references and door geometry.
		for (ElevatorDoor door : room.getElevatorDoors()) {
			comps.add(new EgressDoor(door.getName(), false, door.getRoom1(), door.getRoom2(), door.getDoorGeom()));
		}
	}
	
	public void performDelete(Collection<? extends IMerlinObj> deletedSrcs, Deletion$DelInfo<MerlinData, IMerlinObj> deletions, Collection<? extends IMerlinObj> replObjs, boolean groupCompositeAdds) {
		// The selection clear, deletions and replacement additions are all recorded between
		// Undo.begin and Undo.end under the write lock; the occupant name generator is reset only
		// after the lock is released, and only when no agents remain.
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Delete"));
			
			if (!groupCompositeAdds)
				Undo.insertEntry_breakChain(md);
			
			// record the selection for undo and clear it
			restoreSelection(deletedSrcs);
			
			// Perform deletions.
			delete(deletions);
			
			// Add any requested replacement comps
			IFilteredCollection<IEgressComp> replComps = theUtil.filter(replObjs, IEgressComp.class);
			assert replComps.isExclusive();
			NewCompUtil.addEgressComps(md, true, replComps);
			
			Undo.end(md);
		}
		
		// Reset occupant name generator if no more occupants
		if (md.agents.getDeepMembers().isEmpty())
			md.occNameGen.reset();
	}
	
	/** Deletes the objects of @p deletions from Data, first replacing the references held by dependents
	 * that are not themselves being deleted and support replacement. */
	public void delete(Deletion$DelInfo<MerlinData, IMerlinObj> deletions) {
		// An empty deletion set records no undo entries and changes nothing.
		if (deletions.delObjs().isEmpty())
			return;
		
		// 1. Collect dependents whose references must be restored on undo.
		// Predicate which is true when the object or one of its ancestors is being deleted
		Predicate<Object> hasDeletedAncestor = t -> {
			// The walk starts at the object itself and climbs until getParent returns null, so a
			// dependent that is deleted directly also counts; for example, a door whose parent
			// room is in delObjs is treated as deleted and its references are left alone.
			for (Object parent = t; parent != null; parent = md.hierarchy.getParent(parent)) {
				if (deletions.delObjs().contains(parent))
					return true;
			}
			return false;
		};
		// Insertion order is kept, so restore records are inserted in the order the dependents
		// were found.
		Set<RestoreInfo> restoreInfos = new LinkedHashSet<>();
		for (Map.Entry<? extends IMerlinObj, ? extends IMerlinObj> entry : deletions.replacements().entrySet()) {
			IMerlinObj deleted = entry.getKey();
			Set<Dependency<? super MerlinData, ?>> dependents = deletions.deps().getDependents(deleted);
			for (Dependency<? super MerlinData, ?> dependent : dependents) {
				// Dependents without a callback are skipped in both passes.
				if (dependent.callback == null)
					continue;
				// Only surviving dependents that support replacement get a restore record, which
				// is exactly the set whose reference the second pass replaces.
				if (!hasDeletedAncestor.test(dependent.source) && dependent.supportsReplacement())
					restoreInfos.add(new RestoreInfo(dependent.source, dependent.callback, deleted));
			}
		}
		
		// Insert "restore ref" undo records before the replacements below
		restoreInfos.forEach(restoreInfo -> restoreInfo.callback.replDep().insertUndoEntry(md, restoreInfo.src, restoreInfo.ref));
		
		// Replace the references held by dependents that are not being deleted.
		for (Map.Entry<? extends IMerlinObj, ? extends IMerlinObj> entry : deletions.replacements().entrySet()) {
			// This second pass walks the same map with the same skips, so its restore records
			// already sit ahead of the replacements.
			IMerlinObj deleted = entry.getKey();
			Set<Dependency<? super MerlinData, ?>> dependents = deletions.deps().getDependents(deleted);
			for (Dependency<? super MerlinData, ?> dependent : dependents) {
				if (dependent.callback == null || hasDeletedAncestor.test(dependent.source))
					continue;
				// A surviving dependent that cannot be replaced must be a containment link; with
				// assertions off, such dependents are just not replaced.
				assert dependent.supportsReplacement() || dependent.link() == DLink.CONTAINED_BY;
				if (dependent.supportsReplacement())
					dependent.replaceDependency(md, entry.getKey(), entry.getValue());
			}
		}
		
		// 2. Delete all the (deleted) objects.
		for (IMerlinObj doomed : deletions.delObjs()) {
			EntryPoint entryPoint = EntryPointFactory.get(doomed);
			// Objects with no EntryPoint get neither an undo record nor a deletion.
			if (entryPoint == null)
				continue;
			// The undo entry is recorded before the delete call; indexed objects get an insert
			// entry and the others an add entry.
			if (entryPoint.isIndexed(md, doomed))
				Undo.insertUndoEntry_insert(md, doomed);
			else
				Undo.insertUndoEntry_add(md, doomed);
			entryPoint.delete(md, doomed);
		}
	}
	
	/**
	 * One surviving dependent, its callback and the deleted object it referred to, used to insert
	 * a restore-reference undo record.
	 */
	private static final class RestoreInfo {
		final Object src;
		final DependencyCallback<? super MerlinData, IMerlinObj> callback;
		final IMerlinObj ref;

		public RestoreInfo(Object src, DependencyCallback<? super MerlinData, ?> callback, IMerlinObj ref) {
			this.src = src;
			// The unchecked cast fixes the callback's type argument to IMerlinObj so that ref can
			// be passed to insertUndoEntry; erasure means nothing is checked at runtime.
			this.callback = (DependencyCallback<? super MerlinData, IMerlinObj>) callback;
			this.ref = ref;
		}
	}
	
	private void restoreSelection(Collection<? extends IMerlinObj> toDelete) {
		// The undo record is inserted before the clear, so it captures the selection as it stood.
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.clear();
	}
}
