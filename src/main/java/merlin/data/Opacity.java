/*
 * Wraps a single float opacity as an immutable IOpacity value, with equality and hashing both
 * based on that float.
 */
package merlin.data;

import java.io.Serializable;

public class Opacity implements Serializable, IOpacity
{
	private static final long	serialVersionUID	= 1l;
	public final float			val;

	public Opacity(float val)
	{
		this.val = val;
	}

	@Override
	public int hashCode()
	{
		return Float.floatToRawIntBits(val);
	}

	@Override
	public boolean equals(Object other)
	{
		return other == this || (other instanceof Opacity && ((Opacity) other).val == val);
	}

	@Override
	public float getValue()
	{
		return val;
	}
}
