// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A grip on a piece of geometry that a user drags: begin, then modify for each move (returning
 * the changed geometry), then end (returning the final geometry).
 */
public interface IHandle
{
	/** The geometry drawn for the grip. */
	IGeomNode getGeom();

	/** How the points the grip is dragged to are snapped and which objects they may hit. */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** The constraint on the drag, starting at the picked point. */
	ISnapConstraint getConstraint(Point3d selectHitPt);

	void begin(Point3d pickLoc, ISnapConstraint constraint);

	Object modify(Point3d loc) throws ManipException;

	Object end();
}
