// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** An array of floats. */
public class vtkFloatArray extends vtkDataArray
{
	private float[] d_values = new float[0];

	public void SetJavaArray(final float[] values)
	{
		// Keeps the array itself; VTK copies it.
		d_values = values;
	}

	public float[] GetJavaArray()
	{
		return d_values;
	}

	@Override
	public double GetTuple1(final int i)
	{
		return d_values[i * GetNumberOfComponents()];
	}
}
