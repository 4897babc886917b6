// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/**
 * Samples the values of a source data set at the points of an input data set. VTK is not part of this
 * build, so updating reports that the data cannot be read.
 */
public class vtkCompositeDataProbeFilter extends vtkObject
{
	private vtkDataObject d_source;
	private vtkDataObject d_input;
	private boolean d_passPartialArrays;

	public void SetSourceData(final vtkDataObject source)
	{
		d_source = source;
	}

	public void SetInputData(final vtkDataObject input)
	{
		d_input = input;
	}

	public void SetPassPartialArrays(final boolean pass)
	{
		d_passPartialArrays = pass;
	}

	/** Runs the probe; fails, as VTK is not part of this build. */
	public void Update()
	{
		// VTK would sample the source at the input's points here; this stub ignores both and
		// always throws.
		throw new IllegalStateException("VTK is not part of this build: the FDS results (Plot3D data) cannot be read");
	}

	/** The probed points with their values; there are none, as the probe cannot run. */
	public vtkDataSet GetOutput()
	{
		throw new IllegalStateException("VTK is not part of this build: the FDS results (Plot3D data) cannot be read");
	}
}
