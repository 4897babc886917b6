// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** An array of chars. */
public class vtkCharArray extends vtkDataArray
{
	private char[] d_values = new char[0];

	public void SetJavaArray(final char[] values)
	{
		// Keeps the array itself; VTK copies it.
		d_values = values;
	}

	public char[] GetJavaArray()
	{
		return d_values;
	}

	@Override
	public double GetTuple1(final int i)
	{
		return d_values[i * GetNumberOfComponents()];
	}
}
