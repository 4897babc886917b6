// Stand-in for the VTK toolkit (not served by any registry): its objects keep what they are handed; the probe filter reports that the FDS data cannot be read.
package vtk;

/** A composite of pieces. */
public class vtkMultiPieceDataSet extends vtkDataObject
{
	private vtkDataObject[] d_pieces = new vtkDataObject[0];

	public void SetNumberOfPieces(final int n)
	{
		d_pieces = java.util.Arrays.copyOf(d_pieces, n);
	}

	public void SetPiece(final int i, final vtkDataObject piece)
	{
		// An index past the count throws; VTK grows the count.
		d_pieces[i] = piece;
	}
}
