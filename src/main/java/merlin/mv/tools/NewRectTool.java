/*
 * Supplies the rectangle-specific pieces that the two-point base tool asks for: a tolerance mode,
 * the localized shape name, and the status-bar text for the first and second corners. The base
 * class handles the clicks; these methods only format messages from the corner points, and they
 * return an empty string when a point is missing.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

/**
 * Specializes TwoPointTool to create a new rectangle.
 *
 *
 */
public class NewRectTool<T extends RectBuilder> extends ANewTwoPointTool<T> {

	public NewRectTool(final ModelView mapView) {
		super(mapView);
	}
	
	public NewRectTool(final ModelView mapView, final ANewTwoPointTool.Func<T> f) {
		super(mapView, f);
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getTolMode()
	 */
	@Override
	protected int getTolMode() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getShapeName()
	 */
	@Override
	protected String getShapeName() {
		return Intl.intl("Rectangle");
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getOnePointMessage()
	 */
	@Override
	protected String getOnePointMessage(Point3d p1) {
		final String message;
		if( p1 != null ) {
			message = String.format(Intl.intl("Rectangle - First corner: %s"), toString( p1 ) );
		} else {
			message = "";
		}
		return message;
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getTwoPointMessage()
	 */
	@Override
	protected String getTwoPointMessage(Point3d p1, Point3d p2) {
		final String message;
		if( p1 == null || p2 == null ) {
			message = "";
		}  else {
			// The x span goes into the width slot and the y span into the height slot. Corners
			// (1,2) and (4,-3) give width=3 and height=5, and abs keeps both positive whichever
			// way the drag runs.
			final double length = Math.abs( p2.x - p1.x);
			final double width = Math.abs( p2.y - p1.y);
			message = String.format(Intl.intl("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s"), toString(p2), toString( length ), toString( width ) );
		}
		return message;
	}

}
