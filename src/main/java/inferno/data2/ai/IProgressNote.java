/*
 * Progress checks, with two shared notes that answer yes or no for any input.
 */
package inferno.data2.ai;

import inferno.sim.KB;

public interface IProgressNote
{
	IProgressNote PROGRESSING = new MakingProgressNote();
	IProgressNote NOT_PROGRESSING = new NotMakingProgressNote();

	boolean isMakingProgress(KB kb, Object data, IProgressNote oldNote);
}
