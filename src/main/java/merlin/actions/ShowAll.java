/*
 * Makes the objects returned by getAllObjects visible as one undoable step, holding the data write
 * lock while Undo.begin, the visibility change and Undo.end run.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;

public class ShowAll extends AVisibilityAction
{
	public static final UIHook UI_HOOK = new UIHook( new ShowAll(), Intl.intl("Show All") );

	public ShowAll()
	{	super(true);
	}

	@Override
	public void run( MerlinApp app, MerlinData data )
	{
		try( WriteLock lock = data.lockWrite() )
		{
			Undo.begin(Intl.intl("Show All"));

			// The empty set is passed as the second collection, so the whole object collection is
			// switched to visible at once.
			Visibility.setVisibility( data, getAllObjects(data), Collections.EMPTY_SET, true);

			Undo.end(data);
		}
	}			
}
