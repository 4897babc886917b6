// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Translation by (x, y, z). */
public class TranslateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public TranslateXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		double s = inverse ? -1 : 1;
		m.setTranslation(new Vector3d(s * x, s * y, s * z));
		return m;
	}

	@Override
	public boolean isIdentity()
	{
		return x == 0 && y == 0 && z == 0;
	}

	@Override
	public boolean isInvertible()
	{
		return true;
	}
}
