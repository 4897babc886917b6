// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/** An immutable point (or offset) whose three coordinates share one unit. */
public class UnitPoint3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_x;
	private final double d_y;
	private final double d_z;
	private final Unit d_unit;

	public UnitPoint3D(final double x, final double y, final double z, final Unit unit)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	/** The coordinates y and z are converted to the unit of x. */
	public UnitPoint3D(final UnitDouble x, final UnitDouble y, final UnitDouble z)
	{
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	public UnitPoint3D(final Tuple3d p, final Unit unit)
	{
		this(p.x, p.y, p.z, unit);
	}

	/** The point p, given in unit 'from', as a UnitPoint3D in unit 'to'. */
	public static UnitPoint3D convert(final Tuple3d p, final Unit from, final Unit to)
	{
		return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to), UnitDouble.convert(p.z, from, to), to);
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** The x coordinate in this point's unit. */
	public double x()
	{
		return d_x;
	}

	/** The y coordinate in this point's unit. */
	public double y()
	{
		return d_y;
	}

	/** The z coordinate in this point's unit. */
	public double z()
	{
		return d_z;
	}

	/** This point expressed in unit. */
	public UnitPoint3D convert(final Unit unit)
	{
		if (unit.equals(d_unit))
			return this;
		return new UnitPoint3D(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit), UnitDouble.convert(d_z, d_unit, unit), unit);
	}

	/** The point in unit. */
	public Point3d getValue(final Unit unit)
	{
		return getPoint3dValue(unit);
	}

	public UnitDouble xu()
	{
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu()
	{
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu()
	{
		return new UnitDouble(d_z, d_unit);
	}

	/** The point in unit. */
	public Point3d getPoint3dValue(final Unit unit)
	{
		return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit), UnitDouble.convert(d_z, d_unit, unit));
	}

	/** The offset in unit. */
	public Vector3d getVector3dValue(final Unit unit)
	{
		return new Vector3d(getPoint3dValue(unit));
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof UnitPoint3D))
			return false;
		final UnitPoint3D that = (UnitPoint3D) obj;
		return Double.compare(d_x, that.d_x) == 0 && Double.compare(d_y, that.d_y) == 0 && Double.compare(d_z, that.d_z) == 0 && d_unit.equals(that.d_unit);
	}

	@Override
	public int hashCode()
	{
		return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		return "(" + xu() + ", " + yu() + ", " + zu() + ")";
	}
}
