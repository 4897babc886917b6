/*
 * Edits point 2 of the corridor builder, in the model length unit, the same way the start-point
 * panel edits point 0. An absent point clears the fields, and an invalid entry writes nothing.
 */
package merlin.mv.gui;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

/**
 * Shows and edits the second point of a two-point corridor, point 2 of the builder (point 1 is the optional middle point the mouse tool sets).
 */
class NewCorridorPanel$Loc2Panel extends LocationPanel<CorridorBuilder>
{
public NewCorridorPanel$Loc2Panel(final NewCorridorPanel panel)
{
	// The labels are always X2, Y2 and Z2, since this is the only constructor.
	super(Intl.intl("X2"), Intl.intl("Y2"), Intl.intl("Z2"), CorridorBuilder.POINT_SET);
}
@Override protected void updateToProps(final CorridorBuilder corridor)
{
	// An invalid field leaves the point unchanged.
	final UnitPoint3D pt= getPoint();
	if (pt != null)
		corridor.setPoint(2, pt.getValue(Geometry.LENGTH_UNIT), false);
}
@Override protected void updateFromProps(final CorridorBuilder corridor)
{
	// Index 2, not 1. A null point clears the fields.
	final Point3d pt= corridor.getPoint(2);
	setValue(pt == null ? null : new UnitPoint3D(pt.x, pt.y, pt.z, Geometry.LENGTH_UNIT));
}
private static final long serialVersionUID= 1L;
}
