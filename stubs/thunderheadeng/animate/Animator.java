// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.animate;

import javax.swing.Timer;

/**
 * An animator driven by a Swing timer: while not stopped, it is stepped on the event thread about 30
 * times a second with the seconds passed since the last step. It starts stopped.
 */
public abstract class Animator implements IAnimator
{
	private static final int PERIOD_MS = 33;

	private final Timer d_timer;
	private long d_lastNanos;

	protected Animator()
	{
		d_timer = new Timer(PERIOD_MS, (e) -> tick());
		d_timer.setCoalesce(true);
	}

	@Override
	public void setStopped(final boolean stopped)
	{
		if (stopped)
			d_timer.stop();
		else if (!d_timer.isRunning())
		{
			d_lastNanos = System.nanoTime();
			d_timer.start();
		}
	}

	@Override
	public boolean isStopped()
	{
		return !d_timer.isRunning();
	}

	private void tick()
	{
		final long now = System.nanoTime();
		final double dt = (now - d_lastNanos) * 1e-9;
		d_lastNanos = now;
		step(dt);
	}

	/** Advances the animation by dt seconds. */
	protected abstract void step(double dt);
}
