package inferno.sim;

import inferno.data2.ai.IProgressNote;

/** Wraps a goal IProgressNote together with the behavior in progress; a note from a different behavior always counts as progress. */
class OccProgressNote implements IProgressNote {

	public OccProgressNote(BehaviorSim$BehaviorInProgress bip, IProgressNote goalProgress) {
		d_behaviorInProgress = bip;
		d_goalProgress = goalProgress;
	}

	@Override
	public boolean isMakingProgress(KB kb, Object owner, IProgressNote oldProgress) {
		// Anything other than an OccProgressNote, including null, counts as progress.
		if (!(oldProgress instanceof OccProgressNote))
			return true;
		// newOcc holds the older note.
		OccProgressNote newOcc = (OccProgressNote) oldProgress;
		if (newOcc.d_behaviorInProgress != d_behaviorInProgress)
			return true;
		// Same behavior, so the wrapped goal notes decide; d_goalProgress must not be null here.
		return d_goalProgress.isMakingProgress(kb, owner, newOcc.d_goalProgress);
	}

	private final BehaviorSim$BehaviorInProgress d_behaviorInProgress;

	private final IProgressNote d_goalProgress;
}
