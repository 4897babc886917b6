// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.animate;

/** Something that changes an animation as time passes, while it is not stopped. */
public interface IAnimator
{
	void setStopped(boolean stopped);

	boolean isStopped();
}
