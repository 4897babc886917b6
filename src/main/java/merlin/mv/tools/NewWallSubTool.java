package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.mv.ModelView;

/**
 * Specializes TwoPointTool to create a new wall.
 * 
 *
 */
public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder> {
	

	/**
	 * Creates the wall tool.
	 * @param mapView - the tool's map view
	 */
	public NewWallSubTool(final ModelView mapView) {
		super(mapView);
	}
	
	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getTolMode()
	 */
	@Override
	protected int getTolMode() {
		return 0;
	}


	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getShapeName()
	 */
	@Override
	protected String getShapeName() {
		return Intl.intl("Wall");
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getOnePointMessage()
	 */
	@Override
	protected String getOnePointMessage( final Point3d p1 ) {
		final String message;
		if( p1 != null ) {
			message = String.format( Intl.intl("Wall - First point: %s"), toString( p1 ) );
		} else {
			message = "";
		}
		
		return message;
	}

	/* (non-Javadoc)
	 * @see merlin.mv.tools.ANewTwoPointTool#getTwoPointMessage()
	 */
	@Override
	protected String getTwoPointMessage( final Point3d p1, final Point3d p2 ) {
		final String message;
		if( p1 == null || p2 == null ) {
			message = "";
		}  else {
			// Length is the straight-line distance, so (0,0) to (3,4) gives length=5.
			final double length = p2.distance(p1);
			message = String.format( Intl.intl("Wall - Second point: %s - length=%s"), toString(p2), toString(length) );
		}
		
		return message;
	}

	/**
	 * Holding shift makes the wall width negative, flipping the wall to the other side.
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
		// Repaint is held so the base handling and the width change show up in a single repaint.
		pauseRepaint();
		super.keyPressed(e);
		if(e.getKeyCode() == KeyEvent.VK_SHIFT) {
			// The value is forced negative rather than negated, so auto-repeated presses while
			// Shift is held keep the wall flipped instead of toggling it.
			props().setWidth(-Math.abs(props().getWidth()));
		}
		resumeRepaint(true);
	}
	
	@Override
	public void keyReleased(final KeyEvent e) {
		pauseRepaint();
		super.keyReleased(e);
		if(e.getKeyCode() == KeyEvent.VK_SHIFT) {
			// Releasing Shift makes the width positive whatever its current sign.
			props().setWidth(Math.abs(props().getWidth()));
		}
		resumeRepaint(true);
	}
	
	

}
