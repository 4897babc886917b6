// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Pair;

/** A left press on a handle starts moving it; dragging moves it; release commits. */
public class ManipFunc extends AToolFunction<CursorTool> {
	private final IToolController d_ctrl;
	private final ManipMgr d_mgr;
	private final GeomPicker d_picker;
	private final int d_tolerance;
	private final IUnitSrc d_units;

	public ManipFunc(IToolController ctrl, ManipMgr mgr, GeomPicker picker, int tolerance, IUnitSrc units) {
		d_ctrl = ctrl;
		d_mgr = mgr;
		d_picker = picker;
		d_tolerance = tolerance;
		d_units = units;
	}

	/** The handle under the mouse of e, with the point hit, or null. */
	private Pair<IHandle, Point3d> findHandle(CursorTool t, MouseEvent e) {
		if (d_mgr == null || d_picker == null || t.getView() == null) return null;
		List<IsectInfo> hits = d_picker.pick(t.getView(), new Point2d(e.getX(), e.getY()),
				new DefaultFilter<Object>(IHandle.class), SnapMode.FILTERED_ONE_PASS);
		for (IsectInfo i : hits) {
			if (i.obj instanceof IHandle && d_mgr.getCurrentHandles().contains(i.obj)) return new Pair<>((IHandle) i.obj, i.isectPoint);
		}
		return null;
	}

	@Override
	public boolean acceptsPress(CursorTool t, MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON1 && findHandle(t, e) != null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool t) {
		IHandle h = d_mgr == null ? null : d_mgr.getCurrentManipHandle();
		return h == null ? null : h.getPickFilter();
	}

	@Override
	public ISnapConstraint getSnapConstraint(CursorTool t) {
		return d_mgr == null || !d_mgr.isManipulating() ? null : d_mgr.getManipConstraint();
	}

	@Override
	public Cursor getCursor(CursorTool t) {
		return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	}

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		Pair<IHandle, Point3d> h = findHandle(t, e);
		if (h != null) d_mgr.begin(h.v1, h.v2);
	}

	@Override
	public void mouseDragged(CursorTool t, MouseEvent e) {
		if (d_mgr == null || !d_mgr.isManipulating() || !t.dragAboveTolerance(0)) return;
		SnapInfo si = t.getP1();
		Point3d p = si == null ? null : si.getFinalSnapLocation();
		if (p == null) return;
		try {
			d_mgr.modify(p);
		} catch (ManipException ex) {
			// the handle can't go there: it stays where it was
		}
	}

	@Override
	public void mouseReleased(CursorTool t, MouseEvent e) {
		if (d_mgr != null && d_mgr.isManipulating()) d_mgr.end(e.getButton() == MouseEvent.BUTTON1 && d_mgr.isModified());
	}
}
