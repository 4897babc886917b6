// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.manip;

/** Thrown by a handle when a drag would give invalid geometry; the drag step is ignored. */
public class ManipException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ManipException()
	{
	}

	public ManipException(String msg)
	{
		super(msg);
	}
}
