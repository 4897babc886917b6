/*
 * Moves the model view's camera to the camera state stored in a selected view object. The action
 * is enabled only when the selection holds nothing but IViewObj items and exactly one of them, and
 * this is checked again on each selection change.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowView extends AMerlinOp implements IEventObserver
{	public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(), Intl.intl("Show in 3D View,-,Shows the 3D view from the view's perspective."), 0);

	public ShowView()
	{	SelectionObserver.add( this, IViewObj.class );
		update(null);
	}

	@Override
	public void update(Events event)
	{	setEnabled( getEnabled() );
	}

	private boolean getEnabled()
	{	MerlinData data = MerlinApp.getApp().getData();

		// Any other kind of selected object disables the action, even when exactly one view is
		// also selected.
		if(!data.selection.isExclusive(IViewObj.class)) return false;
		
		return data.selection.getSelected( IViewObj.class ).size() == 1;
	}
	

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<IViewObj> views = data.selection.getSelected( IViewObj.class );
		// Returns quietly when no view is selected; with several, the first one the set's iterator
		// gives is used.
		if( views.isEmpty() )  return;

		IViewObj view = views.iterator().next();
		
		showIn3DView(data,view);
	}

	
	public static void showIn3DView( MerlinData data, IViewObj view )
	{
		MerlinApp.getApp().getModelView().applyCamera( view.getCameraState() );
	}
}
