/*
 * A tree-view action labelled with the localized "Rename" text; when fired, it finds the tree path
 * of its stored object under a read lock on the application data and, if a path is found, starts
 * in-place editing of that node.
 */
package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import thunderheadeng.gui.guiAction;

public class BeginRename extends guiAction
{
	private static final long	serialVersionUID	= 3146525752874977328L;
	
	private final TreeView		d_treeView;
	private final IMerlinObj	d_obj;
	
	public BeginRename(final TreeView treeView, final IMerlinObj obj)
	{
		super(Intl.intl("Rename"));
		d_treeView = treeView;
		d_obj = obj;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final MerlinData data = MerlinApp.getAppData();
		TreePath tp = null;
		// The path lookup reads the shared data, so it runs inside the read lock;
		// try-with-resources releases the lock before editing starts.
		try (MerlinData.ReadLock lock = data.lockRead())
		{
			tp = ((Model) d_treeView.getModel()).getPath(d_obj);
		}
		// Nothing happens when the model returns no path for the object.
		if (tp != null)
			d_treeView.startEditingAtPath(tp);
	}
}
