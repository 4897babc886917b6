// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** Points, held as an array of 3-component tuples. */
public class vtkPoints extends vtkObject
{
	private vtkDataArray d_data;

	public void SetData(final vtkDataArray data)
	{
		// Keeps any array; VTK rejects non-3-component ones.
		d_data = data;
	}

	public vtkDataArray GetData()
	{
		return d_data;
	}
}
