/*
 * Adapts SequentialNameGen to occupant naming by passing next and reset straight through to it.
 */
package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/**
 * Names occupants sequentially from a base name and a minimum number width, e.g. "00001".
 */
public class SeqOccNameGen implements IOccNameGen {
	static final long serialVersionUID = 1L;

	private final SequentialNameGen d_gen;

	public SeqOccNameGen(String baseName, int minNumWidth) {
		d_gen = new SequentialNameGen(baseName, minNumWidth);
	}

	@Override
	public String nextName(boolean imported) {
		// The imported flag is ignored, so imported and other occupants share one sequence.
		return d_gen.nextName();
	}

	@Override
	public void reset() {
		d_gen.reset();
	}
}
