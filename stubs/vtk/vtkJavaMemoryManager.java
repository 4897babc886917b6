// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** Frees native objects whose Java objects are gone. Without the native library nothing is held natively. */
public class vtkJavaMemoryManager
{
	/** Frees the native objects no longer used; there are none here. With debug, says so. */
	public void gc(final boolean debug)
	{
		if (debug)
			System.out.println("VTK is not part of this build: no native objects to free");
	}
}
