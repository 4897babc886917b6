/*
 * When read from a stream, a legacy name generator is swapped for a new sequential occupant name
 * generator, and none of its stored state is kept.
 */
package merlin.legacy.v0015.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.SeqOccNameGen;

/**
 * Legacy occupant name generator of models before version 15, which drew names from a list of
 * first names. Replaced by the default sequential occupant names.
 */
public class BabyNameGen implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Java serialization calls this after reading. The returned object takes the place of this one
	 * in the loaded model.
	 */
	private Object readResolve() throws ObjectStreamException {
		// same generator as MerlinData creates for new models
		return new SeqOccNameGen("", 5);
	}
}
