/*
 * Static helpers that insert elements into a composite as an undoable step. When the parent is
 * shown in the tree, they also select the new elements, with a restore-selection undo entry.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.EntryPointFactory;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class AddObject
{
	public static <T extends ICompElement> void add(final MerlinData data, final Composite<? super T> parent, final int index, @SuppressWarnings("unchecked") final T... objsToAdd)
	{
		add(data, parent, index, Arrays.asList(objsToAdd));
	}

	public static <T extends ICompElement> void add(final MerlinData data, final Composite<? super T> parent, final int index, final Collection<? extends ICompElement> objsToAdd)
	{
		// The insert is performed at once, and what perform returns is recorded as the undo entry.
		Undo.insertEntry(data, new Undo.InsertOp<T>(parent, objsToAdd, index).perform());
		// The selection changes only when the parent's tree entry point shows it; otherwise the
		// current selection stays.
		if (EntryPointFactory.get((Object) parent).tvEntryPoint.getShowInTree(data, parent))
		{
			Undo.insertUndoEntry_restoreSelection(data);
			data.selection.set(objsToAdd);
		}
	}

	public static <T extends ICompElement> void add(final MerlinData data, final Composite<? super T> parent, final Collection<? extends ICompElement> objsToAdd)
	{
		// Using the member count as the index appends the objects after all existing members.
		add(data, parent, parent.getMembers().size(), objsToAdd);
	}
}
