/*
 * Reports progress for any knowledge base, data or earlier note given.
 */
package inferno.data2.ai;

import inferno.sim.KB;

class MakingProgressNote implements IProgressNote
{
	MakingProgressNote()
	{
	}

	@Override
	public boolean isMakingProgress(KB kb, Object data, IProgressNote oldNote)
	{
		return true;
	}
}
