/*
 * Adds a named group node under a parent chosen in a dialog, started from either the main menu or
 * a selection context menu. The context variant watches Composite selections and is enabled only
 * when exactly one composite is selected and it accepts a new group; the dialog then starts at
 * that composite. The menu variant starts at the first candidate root instead. Candidates are
 * group-accepting composites among the data's top-level children and attractor-root children, plus
 * every floor. On confirmation the group is added in one undo step, becomes the working group if
 * it lies under the active floor, and is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;
import merlin.gui.guiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Implementation of the "New Group" menu option
 */
public class NewGroup extends AMerlinOp implements IEventObserver
{
	public final static Icon newGroupNodeIcon = guiUtil.loadMerlinIcon("newcomposite16_2.gif", 16);
	public final static UIHook MENU_HOOK = new UIHook(new NewGroup(false),
													Intl.intl("New Group Node...,-,Add a new group node"),
													newGroupNodeIcon);

	public final static UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true),
														Intl.intl("New Group Node...,-,Add a new group node"));

	private final boolean d_context;

	public NewGroup(boolean context)
	{
		d_context = context;

		if (d_context) {
			SelectionObserver.add(this, Composite.class);
			// Called once here so the context action's enabled state matches the current selection
			// before any selection event arrives.
			update(null);
		}
	}

	/**
	 * Accepts only composites that can take a new group
	 */
	private static final Predicate<Composite> s_filter = s -> s.canAddGroup();

	public void update(Events e) {
		if (d_context) {
			MerlinData data = MerlinApp.getApp().getData();
			setEnabled(
					data.selection.getSelectionCount() == 1
					&& data.selection.isExclusive(Composite.class)
					&& s_filter.test(data.selection.getSelected(Composite.class).iterator().next())
					);
		}
	}


	public void run(final MerlinApp app, final MerlinData data)
	{
		final Composite cmp;
		// Relies on update having enabled this action only while exactly one Composite is
		// selected.
		if (d_context)
			cmp = data.selection.getSelected(Composite.class).iterator().next();
		else
			cmp = null;

		final List<Composite> roots = new ArrayList<Composite>();
		roots.addAll(theUtil.filter(data.getChildren(), Composite.class, s_filter));
		roots.addAll(theUtil.filter(data.attractorsRoot.getChildren(), Composite.class, s_filter));
		// Floors are added without passing through s_filter.
		roots.addAll(data.floors.getMembers(Floor.class));

		// With no context selection the dialog starts at the first root; an empty roots list would
		// make next() throw NoSuchElementException.
		final Composite root_start = cmp != null ? cmp : roots.iterator().next();
			addNewGroup(app, data, roots, root_start);
	}

	/** Bring up the dialog and do it */
	public static void addNewGroup(MerlinApp app, final MerlinData data, final Collection<? extends Composite> roots,
			final Composite<?> start)
	{
		final NewGroupDlg<Composite> dlg = new NewGroupDlg<Composite>(app.getMainFrame(), data, roots, start,
				Composite.class, s_filter, Intl.intl("Group Node"));

		// Any result other than 1 leaves the data untouched.
		if (dlg.doModal() != 1) {
			return;
		}

		try (MerlinData.WriteLock l = data.lockWrite()) {

			final Composite parent = dlg.getParentGroup();
			final Composite newcmp = parent.newGroup(dlg.getNewGroupName());
			// Returning here happens before Undo.begin, so no undo step is opened when newGroup
			// yields nothing.
			if (newcmp == null)	return;
	
			Undo.begin(Intl.intl("New Group Node"));
			// The delete entry is recorded before the add so undo removes the new group again.
			Undo.insertUndoEntry_delete(data, parent, newcmp);
	
			parent.add(newcmp);

			if (data.hierarchy.isDescendent(data.activeFloor(), newcmp)) {
				SetWorkingGroup.setWorkingGroup(data, data.activeFloor(), (GeomComposite)newcmp);
			}

			// Select the group we just added
			Undo.insertUndoEntry_restoreSelection(data);
			// Because the selection-restore entry was recorded first, undoing also brings back the
			// previous selection.
			data.selection.set(newcmp);

			Undo.end(data);
		}
	}

}
