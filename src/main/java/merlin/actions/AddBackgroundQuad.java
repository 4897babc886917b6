/*
 * Adds a black rectangle covering the combined bounds of the selected imported geometry, so the
 * geometry can be placed on it. The action is enabled while any imported geometry is selected,
 * even nested. The rectangle is inserted into the selected objects' common parent only if that
 * parent is a composite whose filter accepts it; otherwise the action does nothing.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importgeom.ImportCAD;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/* 
 * add a background rectangle for the current selected geometry(-ies)
 */
public class AddBackgroundQuad extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Rectangle"));

	public AddBackgroundQuad()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	protected Collection<ImportedGeom> getObjs(final MerlinData data)
	{
		// Deep selection includes imported geometry selected inside groups, not just top-level
		// picks.
		return data.selection.getDeepSelected(ImportedGeom.class);
	}

	@Override public void update(Events events)
	{
		final MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!getObjs(data).isEmpty());
	}

	@Override
	public void run(final MerlinApp app, final MerlinData data)
	{
		try (MerlinData.WriteLock dummy = data.lockWrite())
		{
			final Collection<ImportedGeom> objs = getObjs(data);
			// Starts empty and grows to enclose every selected object's bounds.
			final AABox bounds = new AABox();
			for (final ImportedGeom obj : objs)
				bounds.add(obj.getBounds());
			// An empty box, for example when no imported geometry is selected, stays invalid, so
			// the action stops without changing anything.
			if (!bounds.isValid())
				return;

			// automatically color the background quad black
			final ImportedGeom bgGeom = ImportCAD.createBackgroundQuad(bounds, Color.BLACK);

			// verify there is a common parent (allowing bg quad) for the selected objects
			final Object commonParent = data.hierarchy.getCommonParent(objs);

			// If the objects have no common composite parent, or its filter rejects the rectangle,
			// nothing is inserted and no undo step is opened.
			if (commonParent instanceof Composite && ((Composite) commonParent).getFilter().test(bgGeom))
			{
				Undo.begin(Intl.intl("Add Background Rectangle"));
				// Recording the delete before the add makes undo remove the new rectangle. The
				// selection snapshot that follows is restored on undo.
				Undo.insertUndoEntry_delete(data, (Composite) commonParent, bgGeom);
				((Composite)commonParent).add(bgGeom);
				Undo.insertUndoEntry_restoreSelection(data);
				data.selection.set(bgGeom);
				Undo.end(data);
			}
		}
	}
}
