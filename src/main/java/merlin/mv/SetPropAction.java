/*
 * Base class for boolean view options: work shows a wait cursor and holds a read lock on the data
 * while the subclass's setProp changes view state and the view repaints, then in a finally block
 * flushes the native manager and restores the cursor.
 */
package merlin.mv;

import javax.swing.Action;
import javax.swing.ImageIcon;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.io.nativexfer.Native;

abstract class SetPropAction extends AMerlinBoolAction
{
	private static final long serialVersionUID = 1L;
    final ModelView modelView;
	
	public SetPropAction( ModelView view, boolean z, String s, String iconPath )
	{
		// A null icon path gives an action with no icon; otherwise the icon is loaded as a system
		// class-loader resource.
		super( s, z, iconPath == null ? null : new ImageIcon( ClassLoader.getSystemResource( iconPath ) ) );
        this.modelView= view;
	}
	
	public SetPropAction( ModelView view, boolean z, String s, String description, String iconPath )
	{
		this( view, z, s, iconPath );		
		putValue( Action.SHORT_DESCRIPTION, description );
	}
	
	@Override protected void work( MerlinData data, boolean p )
	{
		Application.getApp().beginWaitCursor();
		try ( MerlinData.ReadLock lock= data.lockRead() ) {
			setProp( p );
			modelView.repaint();
		}
		finally {
			Native.manager.flush();
			Application.getApp().endWaitCursor();
		}
	}
	
	protected abstract void setProp( boolean p );
}
