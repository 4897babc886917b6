package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.MerlinActionMap;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg$ICustomKeyUIHelper;

/**
 * Tool that lets the user create a new polygon point by point.
 *
 */
public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder> {

	/**
	 * Tool that lets the user create a new polygon point by point.
	 * @param mapView - the tool's map view
	 */
	public NewPolyTool(final ModelView mapView) {
		// Right clicks are handled by NewPolyTool$Func, which closes the polygon or cancels, so
		// the base tool must not cancel on a right click first.
		super(mapView, new NewPolyTool$Func());
		setCancelOnRightClick( false );
		
	}	
	
	
	/**
	 * Add a new test point if the location is not null
	 * @param point
	 */
	final void addTestPoint(final Point2d point) {
		// Null locations are dropped so the builder never receives a null test point.
		if(point==null){return;}
		props().addTestPoint(point);
	}
	
	@Override
	public boolean cancel() {
		// The builder's in-progress points are cancelled before the base tool cancels.
		props().cancel();
		return super.cancel();
	}
	
	/**
	 * Enter closes the polygon; the undo/redo shortcuts step through the builder's points.
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
		super.keyPressed(e);

		switch(e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			props().closePoly(e.getComponent());
			break;
		default :
			break;
		}
		
		// These checks match only when the builder has a step to undo or redo, so with nothing to
		// undo the key does nothing here.
		if(isToolUndoEvent(e, props())) {
			props().undo();
			repaintSurface();
		}
		if(isToolRedoEvent(e, props())) {
			props().redo();
			repaintSurface();
		}
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Undo and redo keys are consumed only when the builder can act on them; otherwise the
		// event is left for other handlers.
		return super.consumeKeyEvent(e) || isToolUndoEvent(e, props()) || isToolRedoEvent(e, props());
	}

	private static boolean isToolUndoEvent(KeyEvent e, PolyBuilder b) {
		final CustomKeyAcceleratorDlg$ICustomKeyUIHelper customUI = new MerlinActionMap.MerlinCustomUIHelper();	
		// This is null when nothing is bound to UNDO, and then no event counts as a tool undo.
		final KeyStroke ks = customUI.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);
		final KeyStroke ks2 = KeyStroke.getKeyStrokeForEvent(e);
		return ks != null && ks.equals(ks2) && b.isUndoAvailable();
	}
	
	private static boolean isToolRedoEvent(KeyEvent e, PolyBuilder b) {
		final CustomKeyAcceleratorDlg$ICustomKeyUIHelper customUI = new MerlinActionMap.MerlinCustomUIHelper();
		final KeyStroke ks = customUI.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);
		final KeyStroke ks2 = KeyStroke.getKeyStrokeForEvent(e);
		return ks != null && ks.equals(ks2) && b.isRedoAvailable();
	}
	
	/* (non-Javadoc)
	 * @see merlin.mv.tools.NewPlanarGeomTool#getShapeName()
	 */
	@Override
	protected String getShapeName() {
		return Intl.intl("Polygon");
	}

	@Override
	protected String getStatusMessage() {
		String message;
	
		final List<Point2d> points = props().getPoints();
		// The number is the count of placed points, so with three points the message reads "Point
		// 3" and shows the last point's location. With none it reads "Point 0" and shows the
		// current add location.
		int pointNumber = points.size();
		Point3d loc;
		if(points.isEmpty()) {
			loc = getAddLoc();
		}
		else {
			final Point2d p2d = points.get(points.size()-1);
			loc = getLoc(p2d);
		}
		if ( loc != null ) {
			message = String.format(Intl.intl("Polygon - Point %d: %s"), pointNumber, toString( loc ) );
		} else {
			message = "";
		}

		return message;
	}

}
