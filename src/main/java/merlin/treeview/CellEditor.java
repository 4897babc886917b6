package merlin.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * A custom cell editor that shows icons, eg, error icon and hidden icon
 */
public class CellEditor extends DefaultTreeCellEditor implements TreeCellEditor
{
	final private MerlinData d_data;

	public CellEditor(final MerlinData data, final TreeView tree, final CellRenderer renderer)
	{
		super(tree, renderer);
		d_data = data;
	}
	
	@Override public Component getTreeCellEditorComponent(
		final JTree tree,
		final Object value,
		final boolean isSelected,
		final boolean expanded, 
		final boolean leaf, 
		final int row
	) {
		
		// Every tree value must be an IMerlinObj; the cast throws for any other type.
		final IMerlinObj obj = (IMerlinObj)value;
		
		final TVEntryPoint ep = Util.getEP(value);
		String name = "";
		if( ep != null ) {
			name = ep.getName(d_data, obj);			
		}
		
		// The editor is seeded with the entry point's name, not the object itself, so editing
		// starts from that text; it is empty when the object has no entry point.
		final Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row);
		
		if( ep != null ) {
			
			// set the editing icon to be based on hidden state and error icons
			// two versions supported here - visible and hidden
			final int icon_index =
				ep.isVisible(d_data, obj) ? 0 : 1;
			
			// Without a global error store, the list is empty and no error decoration is drawn.
			final Collection errs =
				(Collection) MerlinApp.getGlobalErrors().
				map(ea -> ea.getCollapsedErrors(obj)).
				orElse(Collections.emptyList());
			
			// The repaint callback lets a decoration that changes later refresh the tree.
			editingIcon = guiUtil.decorateIcons(d_data, ep, () -> tree.repaint(), c, obj, errs)[icon_index];
			
		}
		
		return c;
		
	}
	
	/**
	 * Only a single selected object that its entry point allows to be renamed can be edited.
	 */
	@Override public boolean isCellEditable(final EventObject event)
	{
		final TreeView tree = ((TreeView)super.tree);
		
		// Editing is disabled for no selection or a multi-selection; this also ensures
		// getSelectionPath below is not null.
		if( tree.getSelectionCount() != 1 ) {
			return false;
		}
		
		final IMerlinObj obj = (IMerlinObj)tree.getSelectionPath().getLastPathComponent();
		
		final TVEntryPoint ep = Util.getEP(obj);
		
		return super.isCellEditable(event) && ep != null && ep.canRename(d_data, obj);
	}
	
}
