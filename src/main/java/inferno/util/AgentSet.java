/*
 * Id-keyed set specialized to occupant agents; all behavior comes from IdSet.
 */
package inferno.util;

import inferno.sim.OccAgent;

/**
 * Set of occupant agents keyed by their ids, with constant time set operations. Like
 * {@link IdSet}, it does not support iteration.
 */
public class AgentSet extends IdSet<OccAgent> {
	static final long serialVersionUID = 1L;

	/** An empty set */
	public AgentSet() {
		super();
	}

	/** An empty set with room for ids below capacity before it grows */
	public AgentSet(int capacity) {
		// capacity only presizes storage; the set still starts empty.
		super(capacity);
	}
}
