package results.api;

/**
 * Kinds of views a results factory makes.
 */
public enum ViewType {
	/** The 3D view of the model and its results. */
	MODELVIEW
}
