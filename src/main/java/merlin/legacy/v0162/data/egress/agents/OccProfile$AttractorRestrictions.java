/*
 * Holds the fields of a deserialized attractor restriction. After deserialization, readResolve
 * swaps the object for an ObjsFilter built from the mode's nmode, the rejected flag and the
 * attractor set.
 */
package merlin.legacy.v0162.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;

public class OccProfile$AttractorRestrictions implements Serializable {

	static final long serialVersionUID = 1L;

	private OccProfile$AttractorRestrictions$Mode mode;

	private boolean rejected;

	private Set<Attractor> attractors;

	private OccProfile$AttractorRestrictions() {}

	private Object readResolve() throws ObjectStreamException {
		return new ObjsFilter<>(mode.nmode, rejected, attractors);
	}

}
