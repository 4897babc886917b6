/*
 * Supplies a zero density field as one shared object, and keeps it the only one even after
 * deserialization.
 */
package inferno.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;

/**
 * Density field of a node with nobody in it: zero everywhere. Only INSTANCE exists.
 */
public final class EmptyDensityField implements IDensityField
{
	private static final long serialVersionUID = 1L;

	public static final EmptyDensityField INSTANCE = new EmptyDensityField();

	private EmptyDensityField()
	{
	}

	/** Deserialization returns the shared INSTANCE. */
	private Object readResolve() throws ObjectStreamException
	{
		// Without readResolve, each deserialized copy would be a separate object beside INSTANCE.
		return INSTANCE;
	}

	@Override
	public double getDensity(Point2d pos)
	{
		return 0;
	}
}
