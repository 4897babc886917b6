// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/** What a click or a dragged rectangle selects. */
public interface ISelectionLogic {
	/** A click at screen point p. */
	void selectSingle(CursorTool tool, MouseEvent e, Point2d p, GeomPicker picker);

	/** A rectangle dragged from begin to end. */
	void selectMultiple(CursorTool tool, MouseEvent e, Point2d begin, Point2d end, GeomPicker picker);

	/** The hits at screen point p of the tool's view accepted by filter, nearest first. */
	static Collection<IsectInfo> find(CursorTool tool, GeomPicker picker, Point2d p, IIsectFilter filter) {
		return picker.pick(tool.getView(), p, filter, SnapMode.FILTERED_TWO_PASS);
	}

	/** The objects inside the screen rectangle accepted by filter. */
	static Collection<IsectInfo> find(CursorTool tool, GeomPicker picker, Point2d begin, Point2d end, IIsectFilter filter) {
		return picker.pickBox(tool.getView(), begin, end, filter);
	}
}
