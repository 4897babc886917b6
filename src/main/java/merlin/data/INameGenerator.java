package merlin.data;

import java.io.Serializable;

/**
 * Presents a series of names for new objects.
 */
public interface INameGenerator extends Serializable {

	/** Advances to the next name and returns it. */
	String nextName();

	/** Returns the current name without advancing. */
	String getCurrentName();

	/** Starts the series over. */
	void reset();
}
