/*
 * Holds an enabled flag and a set of property-change listeners, and reports changes to that flag
 * as "ENABLED_CHANGED" events. Subclasses can broadcast their own events through fireEvt.
 * Listeners are kept by identity, so adding the same listener object twice registers it once,
 * while two distinct but equal listeners are both kept.
 */
package merlin.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * basic data-editing operation.
 * operation enable/selection states (possibly) listened to by the gui.
 */
public abstract class AMerlinOp implements MerlinOp
{
	// listeners of this object (add and remove)
	private final Set<PropertyChangeListener> d_listeners;

	// enable or disable action
	private boolean d_enabled = true;

	public AMerlinOp()
	{
		
		d_listeners = new LinkedIdentityHashSet<>();
	}

	public void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		d_listeners.add(listener);
	}

	public void removePropertyChangeListener(final PropertyChangeListener listener)
	{
		d_listeners.remove(listener);
	}

	public void setEnabled(final boolean enabled)
	{
		// Returning early means listeners only hear about real changes, never about repeated calls
		// with the same value.
		if (d_enabled == enabled)
			return;
		d_enabled = enabled;
		// This is reached only after a change, so the old value is simply the negation of the new
		// one.
		fireEvt("ENABLED_CHANGED", !d_enabled, d_enabled);
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	protected void fireEvt(final String type, final Object old, final Object neu)
	{
		final PropertyChangeEvent evt = new PropertyChangeEvent(this, type, old, neu);
		for (final PropertyChangeListener listener : d_listeners)
			listener.propertyChange(evt);
	}
}
