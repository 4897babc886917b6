/*
 * Declares what a display of a model object gives its manager: the scene objects that draw it,
 * plus calls that follow the object's visibility, selection and changes.
 */
package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * A view-side display of one model object (or of a tool's preview). It exposes the scene objects
 * that draw it and follows the object's visibility, selection and changes.
 */
public interface IMerlinDisplay {
	/**
	 * The scene objects that draw this display; added to and removed from scenes together. A
	 * display that is itself a scene object draws itself.
	 */
	default IDisplayable[] getDisplayObjs() {
		// Builds a new array on each call. A display that is not a scene object returns an empty
		// array, so callers can loop without a null check.
		return this instanceof IDisplayable ? new IDisplayable[] { (IDisplayable) this } : new IDisplayable[0];
	}

	void setVisible(boolean visible);

	void setSelected(boolean selected);

	/** Re-reads the displayed object. */
	void update();
}
