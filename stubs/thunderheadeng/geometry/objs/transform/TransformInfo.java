// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.IDOF;

/** A transform together with its matrix. */
public class TransformInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final ITransform xform;
	private final Matrix4d d_matrix;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		this.d_matrix = xform.toMatrix(false);
	}

	public TransformInfo(Matrix4d m)
	{
		this(new MatrixXform(m));
	}

	public Matrix4d getMatrix()
	{
		return d_matrix;
	}

	public boolean isIdentity()
	{
		return xform.isIdentity();
	}

	/** @return true if geometry with these degrees of freedom may be moved by this transform. */
	public boolean isAccepted(IDOF dof)
	{
		return dof == null || dof.accept(this);
	}

	/** The transform doing first next and then this one. */
	public TransformInfo concatenate(ITransform next)
	{
		return new TransformInfo(xform.concatenate(next));
	}
}
