/*
 * Assigns the selected egress components, including those nested inside selected groups, to their
 * floors as one undoable step. The candidates come from FloorSortActions.getSortableObjs over the
 * deep selection, and the same list decides whether the action is enabled.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SortByFloor extends AMerlinOp implements IEventObserver
{	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(),Intl.intl("&Sort into Floors,-,Sort egress components into appropriate floors."));

	public SortByFloor()
	{	SelectionObserver.add( this, IEgressComp.class, Composite.class );
		update(null);
	}
	
	@Override
	public void update( Events event )
	{	setEnabled(!getSortableObjs( MerlinApp.getApp().getData() ).isEmpty());
	}

	private static Collection<IEgressComp> getSortableObjs( MerlinData data )
	{	return FloorSortActions.getSortableObjs(data,data.selection.getDeepSelected( IEgressComp.class ));
	}
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{	try( WriteLock lock = data.lockWrite() )
		{	Collection<IEgressComp> objs = getSortableObjs(data);

			Undo.begin( Intl.intl("Sort by Floor") );

			// Force automatic floor selection while sorting, then restore the user's setting
			boolean prev = data.floorSortOptions.get( FloorSort.AUTO_SELECT_FLOOR );
			data.floorSortOptions.set( FloorSort.AUTO_SELECT_FLOOR, true );
			
			FloorSortActions.updateComponentFloors( data, objs );
			
			// The user's earlier setting is put back before Undo.end, so only the floor
			// assignments remain changed after the sort.
			data.floorSortOptions.set( FloorSort.AUTO_SELECT_FLOOR, prev );
			
			Undo.end(data);
		}
	}
}
