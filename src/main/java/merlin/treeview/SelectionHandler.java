package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * Keeps the tree's selection model and the selection of the data model in sync.
 * A semaphore prevents a change made in one direction from echoing back.
 */
public class SelectionHandler implements TreeSelectionListener {
	
	final MerlinData d_data;
	private final TreeSelectionModel d_tsm;
	private final Model d_ptm;

	/**
	 * One permit taken with tryAcquire: a call made while it is held returns at once instead of
	 * blocking, even on the same thread, which stops a change from echoing between tree and data.
	 */
	private final Semaphore d_sema;

	public SelectionHandler(final MerlinData data, final TreeSelectionModel tsm, final Model ptm) {
		d_data = data;
		d_tsm = tsm;
		d_ptm = ptm;
		d_sema = new Semaphore(1);
		d_tsm.addTreeSelectionListener(this);
	}

	public boolean lock() {
		return d_sema.tryAcquire();
	}
	public void unlock() {
		d_sema.release();
	}

	/**
	 * @return true if the object is selected and its parent is not
	 */
	private boolean isSelectable(final Object obj) {
		return d_data.selection.isSelected(obj) && ! Util.objectsParentIsSelected(d_data, obj);
	}

	/*
	 * Reduce the event to candidates for removing and adding to the tree selection:
	 * (1) selection-changed objects are added if selectable, otherwise removed
	 * (2) removed objects that are not selected are removed
	 * (3) added and parent-changed objects are added if selectable
	 */
	public void update(final Events eventLog) {

		// A held permit means this change came from valueChanged, so it is not mirrored back.
		if( ! lock() ) {
			return;
		}
		
		List<Object> selected = new ArrayList<>();
		List<Object> deselected = new ArrayList<>();
		
		for( final EventChannel channel : eventLog.getAffectedChannels(Object.class) ) {
			
			for( final Object obj : channel.getChangedObjs(MerlinData.SELECTION_CHANGED) ) {
				// Only the topmost selected object is shown selected; an object whose parent is
				// selected is removed from the tree selection.
				if( d_data.selection.isSelected(obj) && ! Util.objectsParentIsSelected(d_data, obj) ) {
					selected.add(obj);
				}
				else {
					deselected.add(obj);
				}
			}

			for( final Object obj : channel.getRemovedObjs() ) {
				// A removed object that is still selected is left alone.
				if( ! d_data.selection.isSelected(obj) ) {
					deselected.add(obj);
				}
			}
			
			for( final Object obj : channel.getAddedObjs() ) {
				if( isSelectable(obj) ) {
					selected.add(obj);
				}
			}
			
			for( final Object obj : channel.getChangedObjs(MerlinData.PARENT_CHANGED) ) {				
				if( isSelectable(obj) ) {
					selected.add(obj);
				}
			}
			
		}
		
		if( selected.isEmpty() && deselected.isEmpty() ) {
			// Every exit must release the permit, or all later syncing stops.
			unlock();
			return;
		}

		// get the tree paths of the objects and update the selection model
		final TreePath[] paths_deselected = d_ptm.getPaths(deselected);
		final TreePath[] paths_selected = d_ptm.getPaths(selected);

		// Removing before adding means an object in both lists ends up selected.
		d_tsm.removeSelectionPaths(paths_deselected);
		d_tsm.addSelectionPaths(paths_selected);
		
		unlock();
		
	}
	
	/**
	 * Applies a change of the tree selection to the data model.
	 */
	@Override public void valueChanged(final TreeSelectionEvent event) {
		
		// Dragging changes the tree selection; ignoring it keeps the data selection intact during
		// the drag.
		if( d_ptm.isDragging() ) {
			// ignore selection changes while dragging
			return;
		}
		
		if( ! lock() ) {
			return;
		}
		
		/*
		 * Deselection is handled before selection
		 */
		UIHook.run(
			UIHook.getComponent(event),
			"merlin.treeview.SelectionHandler.valueChanged",
			new AMerlinOp() {
				@Override public void run(final MerlinApp app, final MerlinData data) {
					
					final TreePath[] paths = event.getPaths();
					
					if( paths.length == 0 ) {
						return;
					}
					
					try( MerlinData.WriteLock l = data.lockWrite() ) {
						
						Undo.begin(Intl.intl("Select Objects"));
						// Lets undo restore the selection as it was before this change.
						Undo.insertUndoEntry_restoreSelection(data);
						
						for( int i = 0; i < paths.length; i++ ) {
							assert( paths[i] != null );
							final Object obj = paths[i].getLastPathComponent();
							// Deselect runs first, so an object deselected and reselected by one
							// event ends up selected. Children of a selected parent are not in the
							// tree selection, so they keep their data selection.
							if(
								! event.isAddedPath(i) && 
								! Util.objectsParentIsSelected(d_data, obj)
							) {
								d_data.selection.deselect(obj);
							}
						}
						for( int i = 0; i < paths.length; i++ ) {
							assert( paths[i] != null );
							final Object obj = paths[i].getLastPathComponent();
							if( event.isAddedPath(i) ) {
								d_data.selection.select(obj);
							}
						}

						Undo.end(data);
					}
					
				}
			},
			0
		);

		// Released only after UIHook.run returns; update() calls made before then change nothing.
		unlock();
		
	}
	
}
