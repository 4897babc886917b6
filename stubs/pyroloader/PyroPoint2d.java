// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

/** A texture coordinate as the loader gives it. */
public class PyroPoint2d
{
	public final double x;
	public final double y;

	public PyroPoint2d(final double x, final double y)
	{
		this.x = x;
		this.y = y;
	}
}
