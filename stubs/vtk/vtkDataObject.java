// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A data set or a composite of data sets. */
public class vtkDataObject extends vtkObject
{
}
