/*
 * Gathers the objects in the active scenario that refer to the current selection and lists them in
 * a modeless dialog from which they can be selected. The action registers with SelectionObserver
 * and computes its enabled state once in the constructor, then again on each selection event.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.ShowObjectsDlg;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class ShowReferencingObjects extends AMerlinOp implements IEventObserver
{	public static final UIHook UI_HOOK = new UIHook( new ShowReferencingObjects(), Intl.intl("Show Referencing Objects...") );

	public ShowReferencingObjects()
	{	SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}


	static public  Set<IMerlinObj> getReferencing( MerlinData data )
	{
		// Compares by identity and keeps insertion order, so a source reached through several
		// links appears once, in the order it was first found.
		LinkedIdentityHashSet<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
		
		// Accepts any source and only selected targets; the callback receives each source, link
		// and target that the walk reports.
		Dependencies.getObjReferences( data, MerlinDepSnapshot.ACTIVE_SCENARIO, Predicates.alwaysTrue(), obj -> data.selection.isSelected( obj ), ( source, link, target ) ->
		{
			IMerlinObj sourceObj = (IMerlinObj)source;
			// A null link and containment links are ignored, so a group is not listed merely
			// because it holds a selected object; the source's entry point then decides whether it
			// may appear in referencing lists.
			if( link != null && link != DLink.CONTAINED_BY && EntryPointFactory.get( sourceObj ).canShowInReferencingLists( data, sourceObj ) )
			{	referencing.add( sourceObj );
			}
		} );

		return referencing;
	}

	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{	Set<IMerlinObj> referencing = getReferencing( data );
		
		new ShowObjectsDlg(app.getActiveFrame(),data, Intl.intl("Show Referencing Objects"), Intl.intl("Select Referencing Objects"), true, true, referencing ).doModeless();
	}


	
	@Override
	public void update(Events event)
	{	
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IMerlinObj.class));
	}
}
