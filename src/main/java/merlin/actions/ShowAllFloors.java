/*
 * Sets every Floor member of the model's floor collection visible in a single undoable step, with
 * the write lock held from Undo.begin through Undo.end so the change and its undo record are made
 * together.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.Floor;

public class ShowAllFloors extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All Floors"));
	
	@Override
	public void run( MerlinApp app, MerlinData data )
	{
		try(WriteLock lock = data.lockWrite())
		{
			Undo.begin( Intl.intl("Show All Floors") );

			Visibility.setVisibility( data, data.floors.getMembers(Floor.class), Collections.EMPTY_LIST, true );

			Undo.end(data);
		}
	}
}
