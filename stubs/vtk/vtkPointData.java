// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

import java.util.ArrayList;
import java.util.List;

/** The arrays of values at the points of a data set. */
public class vtkPointData extends vtkObject
{
	private final List<vtkDataArray> d_arrays = new ArrayList<>();

	public void AddArray(final vtkDataArray array)
	{
		// Appends even a same-named array; VTK replaces it.
		d_arrays.add(array);
	}

	public int GetNumberOfArrays()
	{
		return d_arrays.size();
	}

	public vtkDataArray GetArray(final int i)
	{
		return d_arrays.get(i);
	}
}
