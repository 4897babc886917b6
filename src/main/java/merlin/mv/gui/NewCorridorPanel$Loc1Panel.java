/*
 * Edits point 0 of the corridor builder through three coordinate fields. updateFromProps shows the
 * stored point as a UnitPoint3D in the model length unit, or clears the fields when there is no
 * point. updateToProps writes a valid entered point back in that unit. Both constructors register
 * for CorridorBuilder.POINT_SET.
 */
package merlin.mv.gui;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

/**
 * Shows and edits the first point of the corridor (its start), point 0 of the builder.
 */
class NewCorridorPanel$Loc1Panel extends LocationPanel<CorridorBuilder>
{
public NewCorridorPanel$Loc1Panel(final NewCorridorPanel panel)
{
	// Plain X, Y and Z labels. The other constructor takes the labels from the caller.
	this(panel, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"));
}
/** Labels name the coordinates of the start point, e.g. X1, Y1 and Z1 in two-point mode. */
public NewCorridorPanel$Loc1Panel(final NewCorridorPanel panel, final String x, final String y, final String z)
{
	super(x, y, z, CorridorBuilder.POINT_SET);
}
@Override protected void updateToProps(final CorridorBuilder corridor)
{
	// An invalid field leaves the point unchanged.
	final UnitPoint3D pt= getPoint();
	if (pt != null)
		corridor.setPoint(0, pt.getValue(Geometry.LENGTH_UNIT), false);
}
@Override protected void updateFromProps(final CorridorBuilder corridor)
{
	final Point3d pt= corridor.getPoint(0);
	// A null point gives a null value. Coordinates are read as Geometry.LENGTH_UNIT.
	setValue(pt == null ? null : new UnitPoint3D(pt.x, pt.y, pt.z, Geometry.LENGTH_UNIT));
}
private static final long serialVersionUID= 1L;
}
