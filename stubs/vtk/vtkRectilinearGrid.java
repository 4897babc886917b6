// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A grid whose points lie on the crossings of x, y and z coordinates. */
public class vtkRectilinearGrid extends vtkDataSet
{
	private final int[] d_dims = new int[3];
	private vtkDataArray d_x;
	private vtkDataArray d_y;
	private vtkDataArray d_z;

	public void SetDimensions(final int nx, final int ny, final int nz)
	{
		d_dims[0] = nx;
		d_dims[1] = ny;
		d_dims[2] = nz;
	}

	public void SetXCoordinates(final vtkDataArray x)
	{
		d_x = x;
	}

	public void SetYCoordinates(final vtkDataArray y)
	{
		d_y = y;
	}

	public void SetZCoordinates(final vtkDataArray z)
	{
		d_z = z;
	}

	@Override
	public int GetNumberOfPoints()
	{
		return d_dims[0] * d_dims[1] * d_dims[2];
	}
}
