// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Scale by (x, y, z) about the origin. */
public class ScaleXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public ScaleXform(double x, double y, double z)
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
		m.m00 = inverse ? 1 / x : x;
		m.m11 = inverse ? 1 / y : y;
		m.m22 = inverse ? 1 / z : z;
		return m;
	}

	@Override
	public boolean isIdentity()
	{
		return x == 1 && y == 1 && z == 1;
	}

	@Override
	public boolean isInvertible()
	{
		return x != 0 && y != 0 && z != 0;
	}
}
