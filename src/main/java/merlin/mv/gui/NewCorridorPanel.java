/*
 * Assembles the new-corridor form from sections stacked top to bottom, with separators between
 * them. Location comes first, then width, then any extra tables passed in, then the termination
 * choices in one-point mode, and the create button last.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitPoint3D;

public class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T>
{
public NewCorridorPanel(final CorridorBuilder.Mode mode, final List<? extends APropEditPanel<T>> tables, final List<? extends NewCorridorPanel$ITermInfo> infos)
{
	d_mode= mode;
	// null entries mark where a separator goes
	final List<APropEditPanel> parts= new ArrayList<APropEditPanel>();
	// One-point mode takes a single location. Other modes take two locations, with the first one
	// labelled X1, Y1 and Z1.
	if (d_mode == CorridorBuilder.Mode.ONE_POINT)
		parts.add(new NewCorridorPanel$Loc1Panel(this));
	else
	{
		parts.add(new NewCorridorPanel$Loc1Panel(this, Intl.intl("X1"), Intl.intl("Y1"), Intl.intl("Z1")));
		parts.add(new NewCorridorPanel$Loc2Panel(this));
	}
	parts.add(null);
	parts.add(new NewCorridorPanel$WidthPanel(this));
		for (final APropEditPanel<T> p: tables)
		{
			parts.add(null);
			parts.add(p);
		}
	// Only one-point mode gets a termination section, so infos is read only in that mode.
	if (d_mode == CorridorBuilder.Mode.ONE_POINT)
	{
		parts.add(null);
		parts.add(new NewCorridorPanel$TerminationPanel(this, infos));
	}
	parts.add(null);
	parts.add(new NewCorridorPanel$CreatePanel(this));

	// For one-point mode with one table, this gives: location, separator, width, separator, table,
	// separator, termination, separator, create.
	for (final APropEditPanel p: parts)
		if (p == null)
			addSeparator();
		else
			addSection(p);
}
/**
 * Builds new run, rise and length option objects on every call, in that order.
 */
protected List<NewCorridorPanel$ATermInfo<? extends CorridorUtil.ITermCriteria, guiUnitDoubleField>> getTermInfos()
{
	return Arrays.asList(
		new NewCorridorPanel$RunTerm(),
		new NewCorridorPanel$RiseTerm(),
		new NewCorridorPanel$LengthTerm() );
}
/**
 * Both convert overloads pass null through and otherwise express the point in
 * Geometry.LENGTH_UNIT.
 */
private static UnitPoint3D convert(final Point3d point3d)
{
return point3d == null ? null : new UnitPoint3D(point3d.x, point3d.y, point3d.z, Geometry.LENGTH_UNIT);
}
private static Point3d convert(final UnitPoint3D point3d)
{
return point3d == null ? null : point3d.getValue(Geometry.LENGTH_UNIT);
}
private CorridorBuilder.Mode d_mode;
private static final long serialVersionUID= 77256124568028896L;
}
