// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

/** A surface (material) with named attributes. */
public interface IPyroSurface
{
	/** The key of an attribute. */
	final class Prop<T>
	{
		public final String key;

		public Prop(final String key)
		{
			this.key = key;
		}
	}

	String getName();

	/** Width and height of the texture in meters, or null. */
	double[] getDimensions();

	<T> T getAttribute(Prop<T> key);
}
