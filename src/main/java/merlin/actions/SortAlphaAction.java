/*
 * Reorders the members of each selected group so that nested groups come first and the rest follow
 * by name. All groups are sorted under one write lock and one undo step; each reorder is performed
 * through ReorderGroupOp, and its undo entry is inserted with the orders before and after. The
 * action is enabled while any Composite is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SortAlphaAction extends AMerlinOp implements IEventObserver
{	public static final UIHook UI_HOOK = new UIHook( new SortAlphaAction(), Intl.intl("&Sort Alphabetically") );
			

	public SortAlphaAction()
	{	SelectionObserver.add(this,Composite.class);
		update(null);
	}

	
	@Override
	public void run(MerlinApp app,MerlinData data)
	{
		MerlinSelectionModel selection = data.selection;
		// Relies on update having disabled the action for an empty selection; the check applies
		// only when assertions are enabled.
		assert !selection.isEmpty();
		
		Set<Composite> comps = selection.getSelected( Composite.class );
		
		try(WriteLock lock = data.lockWrite())
		{
			Undo.begin( Intl.intl("Sort Groups") );

			for( Composite comp : comps )
			{
				// The current order is copied so the undo entry keeps it unchanged after the group
				// is reordered.
				ArrayList<ICompElement> before = new ArrayList<ICompElement>( comp.getMembers() );
				List<ICompElement> after = sort( before );

				Undo.insertEntry( data, new ReorderGroupOp(comp,before,after).perform() );
			}

			Undo.end(data);
		}
	}


	static private List<ICompElement> sort( Collection<? extends ICompElement> collection )
	{
		ArrayList<ICompElement> members = new ArrayList<ICompElement>( collection );

		// Groups come before other elements, then alphabetical by name
		Collections.sort( members,  new Comparator<ICompElement>()
		{	@Override
			public int compare( ICompElement a, ICompElement b )
			{
				// Example: with members B as a group and A and C as non-groups, the result is B,
				// A, C, because the group comes first and the rest are ordered by name.
				if( a instanceof Composite && !(b instanceof Composite) )  return -1;
				if( !(a instanceof Composite) && (b instanceof Composite) )  return 1;

				// Collections.sort is stable, so members with equal kind and name keep their
				// existing relative order.
				return a.getName().compareTo( b.getName() );
			}
		} );

		return members;
	}
	

	@Override
	public void update(Events event)
	{
		setEnabled( !MerlinApp.getApp().getData().selection.isEmpty(Composite.class) );
	}
}
