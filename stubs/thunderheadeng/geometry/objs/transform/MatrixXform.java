// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Transform given by a matrix. */
public class MatrixXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Matrix4d matrix;

	public MatrixXform(Matrix4d m)
	{
		this.matrix = new Matrix4d(m);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d(matrix);
		if (inverse)
			m.invert();
		return m;
	}

	@Override
	public boolean isIdentity()
	{
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		return matrix.epsilonEquals(id, 1e-15);
	}
}
