// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.animate;

/**
 * Advances the time of a session in real time while the session plays. At the end of the time range
 * the time wraps to the start when repeating; otherwise it stays at the end and the session pauses.
 */
public class TimeAnimator extends Animator
{
	private final IAnimSession d_session;
	private final boolean d_repeat;

	public TimeAnimator(final IAnimSession session, final boolean repeat)
	{
		d_session = session;
		d_repeat = repeat;
	}

	@Override
	protected void step(final double dt)
	{
		if (d_session.get(IAnimSession.STATE) != IAnimSession.State.PLAYING)
			return;
		final double[] range = d_session.get(IAnimSession.TIME_RANGE);
		final Double time = d_session.get(IAnimSession.TIME);
		if (range == null || range.length == 0 || time == null)
			return;
		final double start = range[0];
		final double end = range[range.length - 1];
		double t = time + dt;
		if (t > end)
		{
			if (d_repeat && end > start)
				t = start + (t - end) % (end - start);
			else
			{
				t = end;
				d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
			}
		}
		d_session.set(IAnimSession.TIME, Math.max(start, t));
	}
}
