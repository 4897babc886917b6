// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Rotation by angle (radians) about an axis through the origin. */
public class RotateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Vector3d axis;
	public final double angle;

	public RotateXform(double x, double y, double z, double angle)
	{
		this.axis = new Vector3d(x, y, z);
		this.angle = angle;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if (axis.lengthSquared() == 0)
			return m;
		Vector3d a = new Vector3d(axis);
		a.normalize();
		m.set(new AxisAngle4d(a, inverse ? -angle : angle));
		return m;
	}

	@Override
	public boolean isIdentity()
	{
		return angle == 0 || axis.lengthSquared() == 0;
	}

	@Override
	public boolean isInvertible()
	{
		return true;
	}
}
