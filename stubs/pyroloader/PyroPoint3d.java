// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

/** A point as the loader gives it. */
public class PyroPoint3d
{
	public final double x;
	public final double y;
	public final double z;

	public PyroPoint3d(final double x, final double y, final double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
