/*
 * Shows a list of model objects in a dialog and keeps it in step with one MerlinData. The
 * constructor gives the base dialog the objects, sorted first if asked, and a callback bound to
 * that data. Through the callback the dialog listens to the data's events and treats
 * selection-change records as selection updates and name-change records as relabel triggers.
 * Selections made in the list go back into the model as one undoable, write-locked step. Cells use
 * the shared renderer decoration and are labelled with the object's name.
 */
package merlin.gui;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import merlin.MerlinApp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.NamedMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/** Dialog for controlling a list of objects.
 */
public class ShowObjectsDlg extends ShowObjectsDialog<IMerlinObj> {

	private static final long serialVersionUID = 1L;
	
    public ShowObjectsDlg(Window owner, final MerlinData data, String title, String undoDesc, boolean ownerModal, boolean sortNeeded, Collection<? extends IMerlinObj> objs) {
    	// Both helpers are static because the arguments of a super constructor call cannot use the
    	// instance being built.
    	super(owner, title, ownerModal, getCallback(data, undoDesc), finalizeObjs(data, objs, sortNeeded));
    }
    
    /**
     * Returns the caller's own collection when no sort is needed. Otherwise it returns a new list
     * ordered by the data-specific comparator, with nulls first.
     */
    private static Collection<? extends IMerlinObj> finalizeObjs(MerlinData data, Collection<? extends IMerlinObj> objs, boolean sortNeeded) {
    	if (!sortNeeded)
    		return objs;
    	ArrayList<IMerlinObj> ordered = new ArrayList<IMerlinObj>(objs);
    	final Comparator<? super IMerlinObj> sorter = MerlinUtil.getSorter(data, objs);
		// The identity test makes two nulls equal before the null checks run. A null sorts ahead
		// of any object, so the sorter only sees two non-null objects; for example [b, null, a]
		// starts with null.
		Collections.sort(ordered, (obj1, obj2)->{
			if (obj1 == obj2)
				return 0;
			if (obj1 == null)
				return -1;
			if (obj2 == null)
				return 1;
			return sorter.compare(obj1, obj2);
		});
    	return ordered;
    }
    
    private static ShowObjectsDialog.ICallback<IMerlinObj> getCallback(final MerlinData data, final String undoDesc) {
    	return new ShowObjectsDialog.ICallback<IMerlinObj>() {
    		@Override
    		public Events getEvents() {
    			return data.getEvents();
    		}
   			@Override
   			public boolean isSelectionEvent(IEventRecord<?> e) {
   				return e.containsChange(MerlinData.SELECTION_CHANGED);
   			}
   			@Override
   			public boolean isDecorationEvent(IEventRecord<?> e) {
   				return e.containsChange(NamedMerlinObj.NAME);
   			}
   			
   			@Override
   			public boolean isSelected(IMerlinObj obj) {
   				return data.selection.isSelected(obj);
   			}
   			@Override
   			public void setSelection(ShowObjectsDialog<IMerlinObj> dlg, final Collection<? extends IMerlinObj> objs) {
   				// The change runs through UIHook as a MerlinOpImpl, with the dialog as its source.
   				// The write lock is held for the whole undo block.
   				UIHook.run(dlg, "ShowObjectsDlg.updateSelAction.valueChanged", new MerlinOpImpl((app, oData)->{
   					try(WriteLock w = oData.lockWrite()) {
   						// begin undoable block - insert undo entry for selection
   						Undo.begin(undoDesc);
   						// The undo entry is inserted before the clear, so it is taken while the
   						// old selection is still in place.
   						Undo.insertUndoEntry_restoreSelection(oData);
   						// change selection
   						oData.selection.clear();
   						oData.selection.selectAll(objs);
   						// end undoable block
   						Undo.end(oData);
   					}
   				}), 0);
   			}
   			
   			@Override
   			public void decorateCells(DefaultListCellRenderer renderer, JList<? extends IMerlinObj> nodeList, Object value, int index,
   					boolean isSelected, boolean cellHasFocus) {
   				// Decoration gets a repaint callback for the list. setText runs afterwards, so the
   				// object's name is the label shown.
   				guiUtil.decorateCellRenderer(data, ()->{nodeList.repaint();}, value, renderer, isSelected, cellHasFocus, true, true);
   				renderer.setText(MerlinUtil.getName(value));
   			}
   			@Override
   			public JPopupMenu getContextMenu(MouseEvent e) {
   				return MerlinApp.getContextMenu();
   			}
    	};
    }
}
