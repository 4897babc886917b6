/*
 * Singleton progress note for waiting forever. It counts as making progress whenever the KB's
 * event collection is non-empty, and it ignores the agent and the expectation.
 */
package inferno.data2.ai;

import inferno.sim.KB;

class WaitForeverGoal$ProgressNote implements IProgressNote
{
    /**
     * The constructor is private, so INSTANCE is the only value.
     */
    private WaitForeverGoal$ProgressNote() {}

    public static final WaitForeverGoal$ProgressNote INSTANCE =
            new WaitForeverGoal$ProgressNote();

    @Override
    public boolean isMakingProgress(
            KB kb,
            Object agent,
            IProgressNote expectation)
    {
        return !kb.getEvents().isEmpty();
    }
}
