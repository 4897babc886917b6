/*
 * Swing action that wraps a ToolManager.ToolAction so it can sit in a selection panel: firing it
 * toggles the wrapped action's selected state, and listeners, values and the enabled flag are read
 * and written through the wrapped action rather than this object's own storage.
 */
package merlin.mv;

import java.beans.PropertyChangeListener;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;

class SelPanelToolAction extends guiAction
{
	private static final long serialVersionUID = 1L;
	public final ToolManager.ToolAction action;

	// tie everything to the underlying tool action
	public SelPanelToolAction( ToolManager.ToolAction action ) {
		super( "", null,
			ev -> {
				// Flips the selection, so a selected tool becomes unselected and an unselected one
				// selected.
				action.setSelected( action.isSelected() ? false : true );
			}
		);
		this.action= action;
	}

	@Override public void addPropertyChangeListener( PropertyChangeListener listener ) {
		action.addPropertyChangeListener( listener );
	}
	@Override public void removePropertyChangeListener( PropertyChangeListener listener ) {
		action.removePropertyChangeListener( listener );
	}

	@Override public Object getValue( String s ) {
		return action.getValue( s );
	}
	// the super constructor may call this before action is assigned
	@Override public void putValue( String s, Object o ) {
		if ( action != null )
			action.putValue( s, o );
	}

	@Override public boolean isEnabled() {
		return action.isEnabled();
	}
	@Override public void setEnabled( boolean z ) {
		action.setEnabled( z );
	}

	public Tool getTool() {
		return action.getTool();
	}
}
