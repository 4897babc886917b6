/*
 * Shows, in a non-editable integer field under a caption, how many elements of one class the
 * selection holds. The field is connected through CountSect$1, whose get calls back into
 * getNumObjs. That method flattens the selection to instances of the class and counts them.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.List;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiIntField;

// read-only display of the number of objects of a given type in the selection
class SelectionEditorPanel$CountSect<T> extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 554407319421097453L;
	
	private final Class<T> d_type;
	private final guiIntField occCountFld;
	
	public SelectionEditorPanel$CountSect(MerlinData senario, String labelText, Class<T> type) {
		d_type = type;
 
		// total counts
		occCountFld = new guiIntField(0);
		// The field is read-only because the connected property's set does nothing.
		occCountFld.setEditable(false);
		addConnection(new SelectionEditorPanel$IntPropConn(new SelectionEditorPanel$CountSect$1(this), occCountFld));
		
		// layout
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.rowSpace = 3;
		gb.addRow(new Object[]{labelText});
		gb.addRow(occCountFld, 1.0);
	}
	
	public int getNumObjs(Collection<? extends ICompElement> objs) {
		Collection<?> objsPresent = MerlinUtil.flatten(objs, d_type);
		return objsPresent.size();
	}

}
