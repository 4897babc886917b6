// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A data set of loose points. */
public class vtkUnstructuredGrid extends vtkDataSet
{
	private vtkPoints d_points;

	public void SetPoints(final vtkPoints points)
	{
		d_points = points;
	}

	@Override
	public int GetNumberOfPoints()
	{
		if (d_points == null || d_points.GetData() == null)
			return 0;
		final vtkDataArray a = d_points.GetData();
		// Other array types count zero points; VTK counts tuples of any type.
		final int n = a instanceof vtkFloatArray ? ((vtkFloatArray) a).GetJavaArray().length : 0;
		return n / a.GetNumberOfComponents();
	}
}
