/*
 * Collects the objects at the ends of the dragged tree paths into a set and, once at construction,
 * the groups they could move into. Model.canDrop tests drop targets against those groups and
 * Model.drop moves the collected objects.
 */
package merlin.treeview;

import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import merlin.actions.ChangeGroupAction;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDnDTreeModel.DefaultDragPacket;
import thunderheadeng.util.LinkedIdentityHashSet;

class DragPacket extends DefaultDragPacket
{
	Set<ICompElement> d_objs;
	final Set<Composite<?>> d_validChangeGroups;
	
	public DragPacket(final MerlinData data, final List<? extends TreePath> paths)
	{
		super((List) paths);
		
		d_objs = new LinkedIdentityHashSet<ICompElement>();
		for( final TreePath path : paths ) {
			d_objs.add((ICompElement)path.getLastPathComponent());
		}
		
		d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(data, d_objs);
	}
	
}
