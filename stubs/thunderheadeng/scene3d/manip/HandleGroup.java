// Stand-in for the maker's native renderer (manipulation handles): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;

/** The handles of one object, shown together. */
public class HandleGroup implements IDisplayableGeomSrc, IPickable {
	private static final IPrimProps HANDLE_PROPS = new IPrimProps.GenericProps(Color.YELLOW, null, 2.0, IPrimProps.DEF_STIPPLE, 8.0, 0);

	public final IMutableGeomSrc source;
	private final List<IHandle> d_handles;
	private boolean d_visible = true;

	public HandleGroup(IMutableGeomSrc source, List<? extends IHandle> handles) {
		this.source = source;
		d_handles = new ArrayList<>(handles);
	}

	public List<IHandle> getHandles() {
		return Collections.unmodifiableList(d_handles);
	}

	@Override
	public void setVisible(boolean visible) { d_visible = visible; }

	@Override
	public boolean isVisible() { return d_visible; }


	@Override
	public AABox getBounds() {
		AABox box = new AABox();
		for (IHandle h : d_handles) box.add(h.getGeom().getBoundingBox(new AABox()));
		return box;
	}

	/** Offers the handles accepted by filter. */
	@Override
	public void getAll(Consumer<Object> accept, IIsectFilter filter) {
		for (IHandle h : d_handles) if (filter.acceptPickObject(h)) accept.accept(h);
	}

	/** Picks the handles; hits are reported for the handle itself. */
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d org, Vector3d dir, double radius,
			ITest<AABox> pred) {
		for (IHandle h : d_handles) {
			IPickable.pickPoints(h, () -> new DisplayGeom(h.getGeom(), DEF_PROPS), collector, filter, org, dir, radius, pred);
		}
	}

	@Override
	public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
		for (IHandle h : d_handles) {
			IPickable.pickBox(h, () -> new DisplayGeom(h.getGeom(), DEF_PROPS), collector, filter, hull);
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		List<IGeom> geoms = new ArrayList<>();
		for (IHandle h : d_handles) geoms.add(h.getGeom().flatten().getLocalGeom());
		return new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(geoms)), new UniformProps(HANDLE_PROPS));
	}
}
