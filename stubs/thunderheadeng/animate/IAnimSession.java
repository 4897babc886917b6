// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.animate;

import thunderheadeng.util.IPropertySet;

/** The state of a running animation, kept as properties: the times it covers, the current time and whether it plays. */
public interface IAnimSession extends IPropertySet
{
	/** Whether the time advances. */
	enum State
	{
		PLAYING, PAUSED
	}

	/** The times the animation can address, in increasing order; it runs from the first to the last. */
	Prop<double[]> TIME_RANGE = new Prop<>("IAnimSession.TIME_RANGE", new double[] { 0.0, 0.0 });

	/** The current time. */
	Prop<Double> TIME = new Prop<>("IAnimSession.TIME", 0.0);

	Prop<State> STATE = new Prop<>("IAnimSession.STATE", State.PAUSED);
}
