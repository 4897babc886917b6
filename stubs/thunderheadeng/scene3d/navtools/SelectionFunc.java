// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;

/** Left click selects under the mouse; a left drag selects in the rectangle. */
public class SelectionFunc extends AToolFunction<CursorTool> {
	private final GeomPicker d_picker;
	private final ISelectionLogic d_logic;
	private Point2d d_press;

	public SelectionFunc(GeomPicker picker, ISelectionLogic logic) {
		d_picker = picker;
		d_logic = logic;
	}

	@Override
	public boolean acceptsPress(CursorTool t, MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON1;
	}

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_press = e.getButton() == MouseEvent.BUTTON1 ? new Point2d(e.getX(), e.getY()) : null;
	}

	@Override
	public void mouseReleased(CursorTool t, MouseEvent e) {
		if (d_press == null || e.getButton() != MouseEvent.BUTTON1 || d_logic == null) return;
		Point2d end = new Point2d(e.getX(), e.getY());
		if (CursorTool.aboveTolerance(0, d_press, end)) d_logic.selectMultiple(t, e, d_press, end, d_picker);
		else d_logic.selectSingle(t, e, end, d_picker);
		d_press = null;
	}
}
