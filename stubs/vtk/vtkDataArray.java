// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A named array of tuples. */
public abstract class vtkDataArray extends vtkObject
{
	private String d_name;
	private int d_numComponents = 1;

	public void SetName(final String name)
	{
		d_name = name;
	}

	public String GetName()
	{
		return d_name;
	}

	public void SetNumberOfComponents(final int n)
	{
		d_numComponents = n;
	}

	public int GetNumberOfComponents()
	{
		return d_numComponents;
	}

	/** The first component of tuple i. */
	public abstract double GetTuple1(int i);
}
