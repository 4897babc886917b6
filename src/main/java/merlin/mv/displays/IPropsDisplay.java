package merlin.mv.displays;

/**
 * A preview display driven by a tool's props object (a builder): shown while the tool is active.
 */
public interface IPropsDisplay<T> {
	/** The display to add to the tool scene, or null when the preview has none of its own. */
	IMerlinDisplay getDisplay();

	/** Makes the preview follow the given props object. */
	void setProps(T props);
}
