package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import merlin.builders.PolyBuilder;

/**
 * Mouse handling for NewPolyTool. A left click adds a point; a right click closes the polygon if
 * possible and otherwise cancels.
 */
public class NewPolyTool$Func extends NewPlanarGeomTool.Func<PolyBuilder, NewPolyTool> {
	
	
	
	protected NewPolyTool$Func() {
		super();
	}

	@Override
	public Cursor getCursor(NewPolyTool t) {
		return null;
	}

	@Override
	public void mouseExited(NewPolyTool t, MouseEvent me) {
		// The preview point is dropped when the pointer leaves the view.
		t.props().cancelTestPoint();
	}

	@Override
	public void mouseMoved(NewPolyTool t, MouseEvent me) {
		// Once the polygon is complete, the preview no longer follows the mouse.
		if(t.props().isComplete()) {
			return;
		}
		// Every path after this pause reaches the resume below.
		t.props().pause();
		final Point2d pt = t.getPlanarAddLoc();
		if(pt!=null) {
			//always cancel test point, even if adding a test point fails
			//still reset the test point so that we don't just add to the first point
			t.props().cancelTestPoint();
			t.addTestPoint(pt);
		}
		t.props().resume();
	}

	@Override
	public void mouseReleased(NewPolyTool t, MouseEvent me) {
		switch(me.getButton()) {
		
		case MouseEvent.BUTTON1:
			final Point2d pt = t.getPlanarAddLoc();
			if(pt!=null) {
				t.props().addPoint(pt);
			}
			break;
			
		case MouseEvent.BUTTON3: //close if possible, otherwise cancel
			if(t.props().canClosePoly()) {
				t.props().closePoly(me.getComponent());
				t.finish();
			}
			else {
				// The polygon cannot be closed yet, so all placed points are discarded.
				t.props().cancel();
				t.cancel();
			}
			break;
		
		default : 
			//do nothing

		}
	}

}
