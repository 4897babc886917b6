package results.api;

import java.awt.Component;

import thunderheadeng.util.IBindable;

/**
 * A window onto a results session. It follows the session while connected.
 */
public interface IView extends IBindable {
	/** The component to place in the host's layout. */
	public Component getViewUI();
}
