/*
 * Renders each tree row by taking the default label component with empty text and passing it, with
 * the row's object, the data and the selection and focus flags, to guiUtil.decorateCellRenderer. A
 * callback given to the decorator tells the tree's Model, if it is one, that the object's
 * decoration changed and then repaints the tree.
 */
package merlin.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.MerlinData;
import merlin.gui.guiUtil;

public class CellRenderer extends DefaultTreeCellRenderer {
	
	private static final long serialVersionUID = -4538221020893152290L;
	
	final private MerlinData d_data;

	public CellRenderer(final MerlinData data) {
		d_data = data;
	}
	
	/**
	 * Gets the default renderer component, then calls guiUtil.decorateCellRenderer to decorate it.
	 */
	@Override public Component getTreeCellRendererComponent(
		final JTree tree, 
		final Object obj, 
		final boolean selected, 
		final boolean expanded, 
		final boolean leaf, 
		final int row, 
		final boolean hasFocus
	) {
		final Component c = super.getTreeCellRendererComponent(
			tree, "", selected, expanded, leaf, row, hasFocus);
		
		Runnable r = () -> {
			// The callback may run after the tree has left the screen; an undisplayable tree gets
			// no event and no repaint.
			if( ! tree.isDisplayable() ) {
				return;
			}
			// notify the tree that the decoration of this object has changed, then repaint
			if( tree.getModel() instanceof Model ) {
				final Model model = (Model)tree.getModel();
				final Collection<?> changed = Collections.singleton(obj);
				model.fireDecorationChanged(changed);
			}
			tree.repaint();
		};
		
		guiUtil.decorateCellRenderer(d_data, r, obj, this, selected, hasFocus, true, true);
		
		return c;

	}
}
