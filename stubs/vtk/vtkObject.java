// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** The base of all VTK objects. */
public class vtkObject
{
	/** The manager of the native objects behind the Java objects. */
	public static final vtkJavaMemoryManager JAVA_OBJECT_MANAGER = new vtkJavaMemoryManager();
}
