// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A data set: points with point data. */
public abstract class vtkDataSet extends vtkDataObject
{
	private final vtkPointData d_pointData = new vtkPointData();

	public vtkPointData GetPointData()
	{
		return d_pointData;
	}

	public abstract int GetNumberOfPoints();
}
