/*
 * Lets the user sketch a navigation region either as an axis-aligned block, by dragging between
 * two corners that differ in x and y, or as a polygon of three or more clicked points. The
 * resulting geometry node goes to the create callback together with the tool's props. Mouse events
 * reach the nested Func, which feeds them into a MouseHistory. Each added point redraws the
 * preview, and getMode classifies the history to pick the preview, the status text and whether a
 * release finishes or cancels. finish builds the shape from the committed points, preferring
 * planes taken from snapped face normals, and then resets the history.
 */
package merlin.mv.tools;

import inferno.util.ModifiableInt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeomObject;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.scene3d.tools.MouseHistory.IListener;
import thunderheadeng.scene3d.tools.MouseHistory.Point;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NewNavMeshRegionTool<T extends MerlinProps> extends MerlinTool<T> implements IListener
{
	private static final Logger LOGGER = Logger.getLogger(NewNavMeshRegionTool.class.getSimpleName());
	
	/**
	 * Point history shared by the status message, mode detection, preview and final shape;
	 * committed points feed the final shape, while the whole history drives mode and preview.
	 */
	final MouseHistory d_points;
	private final GeomDisplay d_display;
	/**
	 * Receives the tool's props and the finished shape; called only from finish and only when a
	 * shape could be built.
	 */
	private final BiConsumer<T, ? super IGeomNode> d_create;
	
	public NewNavMeshRegionTool(ModelView mv, MerlinData data, String toolName, String noPointsLbl, String blockLbl, String polyLbl, BiConsumer<T, ? super IGeomNode> create)
	{
		// With an empty history the status is just the no-points label; otherwise it is the tool
		// name, the number of the point being placed (committed count plus one) and the last
		// point's position, then the mode label. The polygon label appears only once three points
		// are committed, the count at which a right-click finishes instead of cancelling.
		super(mv, new Func(data, (ntool) -> {
			String s = "";
			int mySize = ntool.d_points.getHistory().size();
			if (mySize == 0)
				return noPointsLbl;
			
			int cSize = ntool.d_points.committedSize();
			if (mySize >= 1)
				s = String.format(Intl.intl("%1$s - Point %2$d: %3$s"), toolName, cSize+1, ntool.toString(ntool.d_points.getHistory().peekLast().p));
			switch(ntool.getMode()) {
			case UNKNOWN:
				if (!s.isEmpty())
					s += " - ";
				s += noPointsLbl;
				break;
			case BLOCK:
				if (!s.isEmpty())
					s += " - ";
				s += blockLbl;
				break;
			case POLY:
				if (cSize >= 3) {
					if (!s.isEmpty())
						s += " - ";
					s += polyLbl;
				}
				break;
			}
			
			return s;
		}));
		
		clearSnapInfo();
		// Right-click is handled in Func.mouseReleased, where it either finishes a polygon or
		// cancels.
		setCancelOnRightClick(false);
		d_create = create;
		
		d_points = new MouseHistory();
		d_points.setDuplicatesAllowed(false);
		
		// Preview geometry; updateDisplay swaps its node and display props in place.
		d_display = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));
		
		d_points.addListener(this);
	}
	
	@Override
	public void activate()
	{
		super.activate();
		// The preview is in the first tool scene only while the tool is active; deactivate removes
		// it.
		getModelView().getToolScenes()[0].addObjects(d_display);
	}

	@Override
	public void deactivate()
	{
		getModelView().getToolScenes()[0].removeObjects(d_display);
		super.deactivate();
	}

	@Override
	public void pointAdded(MouseHistory sink, Point p)
	{
		updateDisplay();
	}
	
	/**
	 * The box spans the first and last history points. If both lie at the same height (within
	 * 1e-6) the box is padded 0.25 below and above, so two clicks at z=0 give a box from z=-0.25
	 * to 0.25; otherwise the padding is only 0.001.
	 */
	private IGeomNode getAABlockShape() {
		Point3d v0 = new Point3d(d_points.getHistory().peekFirst().p); // Keep this the min corner
		Point3d v1 = new Point3d(d_points.getHistory().peekLast().p); // Keep this the max corner
		Util3D.rectify(v0, v1);
		
		double eps = 0.25;
		if (!theUtil.eq(v0.z, v1.z, 1e-6))
			eps = 0.001;
		v0.z -= eps;
		v1.z += eps;
		
		AABox aabbox = new AABox(v0, v1);
		return GeomNodeUtil.newNode(new AABoxGeom(aabbox));
	}
	
	private static final IPropsSrc s_edgeProps = new UniformProps(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
	private static final IPropsSrc s_faceProps = new UniformProps(new IPrimProps.Face(new Color(0, 255, 0, 128), null, 0));
	/**
	 * Redraws the preview from the whole history: a translucent green box in BLOCK mode, a green
	 * polyline once POLY mode has two points, and otherwise an empty node, which clears the
	 * previous preview.
	 */
	protected void updateDisplay()
	{
		List<Point3d> pts = d_points.getAllPoints();
		ImportedGeom srcGeom = (ImportedGeom) d_display.getSource();
		IGeomNode gn = GeomNodeUtil.EMPTY_NODE;
		IPropsSrc props = DisplayGeom.EMPTY.props;
		switch (getMode()) {
		case BLOCK:
			assert pts.size() >= 2;
			gn = getAABlockShape();
			props = s_faceProps;
			break;
		case POLY:
			if (pts.size() > 1) {
				gn = GeomNodeUtil.newNode(new PolyLine(pts.toArray(new Point3d[pts.size()])));
				props = s_edgeProps;
			}
			break;
		case UNKNOWN:
		default:
			break;
		}
		srcGeom.setGeom(gn);
		srcGeom.setDisplayProps(props);
		d_display.update();
	}

	@Override
	public void reset()
	{
		// Points are cleared before redrawing so the preview empties.
		d_points.reset();
		updateDisplay();
		super.reset();
	}

	
	/**
	 * Turns each final snap that carries a face normal into a pair of the hit point and the plane
	 * through it with that normalized normal; a snap with an empty constrained collection yields
	 * nothing.
	 */
	private Collection<Pair<Point3d, Plane3d>> getRoomPoints(MerlinData data, SnapInfo snap) {
		if (snap.constrained.isEmpty())
			return Collections.emptyList();
		
		Set<Pair<Point3d, Plane3d>> ret = new HashSet<>();
		for (IsectInfo info : snap.getFinalSnaps()) {
			if (info.getFaceNormal == null)
				continue;
			Vector3d v = new Vector3d(info.getFaceNormal.get());
			Util3D.safeNormalize(v, 0);
			ret.add(new Pair<>(info.isectPoint, new Plane3d(v, info.isectPoint)));
		}
		
		return ret;
	}

	
	/**
	 * True only when both x and y differ by more than 1e-6, so a drag along a single axis does not
	 * count as a block.
	 */
	private boolean xAndYDifferent(Point p1, Point p2) {
		return !theUtil.eq(p1.p.x, p2.p.x, 1e-6) && !theUtil.eq(p1.p.y, p2.p.y, 1e-6);
	}
	
	/**
	 * BLOCK needs exactly two history entries with one or two committed, the last reached by
	 * dragging and offset from the first in both x and y. Any other history with committed points
	 * is POLY, and one with none is UNKNOWN.
	 */
	final Mode getMode() {
		NewNavMeshRegionTool ntool = this;
		int mySize = ntool.d_points.getHistory().size();
		if (mySize == 0)
			return Mode.UNKNOWN;
		
		int cSize = ntool.d_points.committedSize();
		if (cSize > 0 && cSize <= 2 && mySize == 2 && ntool.d_points.getHistory().peekLast().dragged && xAndYDifferent(ntool.d_points.getHistory().peekFirst(), ntool.d_points.getHistory().peekLast()))
			return Mode.BLOCK;
		else if (cSize == 0)
			return Mode.UNKNOWN;
		else if (mySize >= 1)
			return Mode.POLY;
		else
			return Mode.UNKNOWN;
	}
	
	/**
	 * BLOCK gives the padded box. Otherwise a polygon slab is tried on a series of planes, and the
	 * first that yields a shape wins. The order is planes from snapped face normals, then a plane
	 * fitted to snapped points on IEgressOccupiable objects, then a plane fitted to all committed
	 * points. Returns null when none works.
	 */
	private IGeomNode getShape(MerlinData data) {
		if (getMode() == Mode.BLOCK) {
			LOGGER.log(Level.FINE, "Constructing AA box");
			return getAABlockShape();
		} else {
			// Have a ton of points. The problem is we want to use snapped points if we have enough of them.
			List<Point> allPoints = new ArrayList<>(d_points.getCommittedHistory());
			
			LOGGER.log(Level.FINE, "Constructing poly {0}", allPoints.size());
			Function<Plane3d, List<Point3d>> projectFn = (pl) -> allPoints.stream().map((x) -> pl.projectOntoPlane(x.p)).collect(Collectors.toList());
			// Projects the committed points onto the plane and builds a polygon face. It extrudes
			// the face across the spread of the points' dot values with the plane, widened to at
			// least -0.25..0.25. For example, points lying exactly in the plane give min -0.25 and
			// max 0.25, so faces move 0.25 along the normal and extrude 0.5 back. Returns null if
			// the face cannot be built.
			Function<Plane3d, IGeomNode> shapeFn = (pl) -> {
				List<Point3d> pts = projectFn.apply(pl);
				Model m = new Model();
				if (m.addPolygonFace(0, pl, theUtil.toArray(pts)) && !m.getFaces().isEmpty()) {
					double minDot = -0.25;
					double maxDot = 0.25;
					for (Point x : allPoints) {
						double dot = pl.dot(x.p);
						if (dot < minDot)
							minDot = dot;
						if (dot > maxDot)
							maxDot = dot;
					}
					TransformInfo xform = TransformUtil.translate(Util3D.scale(pl.getNormal(), maxDot)).getInfo();
					Vector3d offset = Util3D.scale(pl.getNormal(), (minDot - maxDot));
					List<IGeomObject> objs = new ArrayList<IGeomObject>(m.getFaces().size());
					for (Face f : m.getFaces()) {
						IFace fp = f.toGeomFace().transform(xform, 1);
						// Only polygonal faces are extruded; other faces are dropped.
						if (fp instanceof IPolygon)
							objs.add(new ExtrudedPoly((IPolygon)fp, offset));
					}
					return GeomNodeUtil.newNode(GeomUtil.group(objs));
				} else
					return null;
			};
			
			final List<Pair<Point3d, Plane3d>> rooms = allPoints.stream().flatMap((x) -> getRoomPoints(data, x.snap).stream()).collect(Collectors.toList());
			// Counts how many snaps gave each distinct plane, treating planes as equal within
			// 1e-6.
			List<Pair<Plane3d, ModifiableInt>> planes = new ArrayList<>();
			for (Pair<Point3d, Plane3d> pair : rooms) {
				boolean found = false;
				for (Pair<Plane3d, ModifiableInt> p : planes) {
					if (p.v1.epsilonEquals(pair.v2, 1e-6)) {
						p.v2.value++;
						found = true;
					}
				}
				if (!found)
					planes.add(new Pair<>(pair.v2, new ModifiableInt(1)));
			}
			if (!planes.isEmpty()) {
				// Sort by max area or max count
				Map<Plane3d, Double> areas = new HashMap<>();
				
				// Holds the largest projected area of any candidate plane; when it stays zero
				// every projection was degenerate, and the order falls back to snap counts.
				double totalArea = 0d;
				for (Pair<Plane3d, ModifiableInt> p : planes) {
					double ar = Util3D.simplePolygonArea(projectFn.apply(p.v1));
					if (ar > totalArea)
						totalArea = ar;
					areas.put(p.v1, ar);
				}
				
				Comparator<Pair<Plane3d, ModifiableInt>> comp;
				if (totalArea > 0)
					comp = (a, b) -> Double.compare(areas.get(b.v1), areas.get(a.v1));
				else
					comp = (a, b) -> Integer.compare(b.v2.value, a.v2.value);
				
				// Planes are tried largest area (or most snaps) first, and a plane whose face
				// fails is skipped.
				Optional<IGeomNode> cn = planes.stream().sorted(comp).map((x) -> shapeFn.apply(x.v1)).filter((x) -> x != null).findFirst();
				if (cn.isPresent())
					return cn.get();
			}
			
			List<Point3d> planePoints = new ArrayList<>();
			for (Point x : allPoints) {
				if (x.snapped) {
					// Takes the hit point on an IEgressOccupiable object if this snap has one, so
					// this fallback plane follows those objects.
					Optional<Point3d> sp = x.snap.snaps.stream().filter((p) -> p.obj instanceof IEgressOccupiable).map((p) -> p.isectPoint).findAny();
					if (sp.isPresent())
						planePoints.add(sp.get());
				}
			}
			
			// Three points are needed to fit a plane; a null plane or a failed face falls through
			// to using every committed point.
			if (planePoints.size() >= 3) {
				Plane3d pl = Util3D.simplePolygonPlane(planePoints, true, 1e-6);
				if (pl != null) {
					IGeomNode s = shapeFn.apply(pl);
					if (s != null)
						return s;
				}
			}
			
			planePoints.clear();
			planePoints.addAll(theUtil.map(allPoints, (p) -> p.p));
			Plane3d pl = Util3D.simplePolygonPlane(planePoints, true, 1e-6);
			if (pl != null) {
				IGeomNode s = shapeFn.apply(pl);
				if (s != null)
					return s;
			}
		}
		
		return null;
	}

	@Override
	public void finish()
	{
		MerlinData data = MerlinApp.getApp().getData();
		// The shape is built before reset, since reset clears the committed points it reads.
		IGeomNode shape = getShape(data);
		if (shape != null)
			d_create.accept(props(), shape);
		
		reset();
		super.finish();
	}
	
	@Override
	public boolean cancel() {
		reset();
		return super.cancel();
	}

	protected boolean isUndoAvailable() {
		// Undo and redo step through the point history only.
		return d_points.isUndoAvailable();
	}

	protected boolean isRedoAvailable() {
		return d_points.isRedoAvailable();
	}

	protected void undo() {
		d_points.undo();
	}

	protected void redo() {
		d_points.redo();
	}

	/**
	 * Routes mouse events into the tool's point history and refreshes the status text after each
	 * one; snapping uses filtered two-pass picking limited by RoomSnapConstraint.
	 */
	public static class Func extends AToolFunction<NewNavMeshRegionTool>
	{
		private final MerlinData d_md;
		private final Function<NewNavMeshRegionTool, String> d_getToolMsg;
		public Func(MerlinData md, Function<NewNavMeshRegionTool, String> getToolMsg)
		{
			d_md = md;
			d_getToolMsg = getToolMsg;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(NewNavMeshRegionTool tool)
		{
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
		}

		@Override
		public ISnapConstraint getSnapConstraint(NewNavMeshRegionTool tool)
		{
			return new RoomSnapConstraint(d_md, tool.getDefaultConstraint());
		}

		@Override
		public Cursor getCursor(NewNavMeshRegionTool tool)
		{
			return null;
		}
		
		@Override
		public void mousePressed(NewNavMeshRegionTool atool, MouseEvent evt)
		{
			atool.d_points.mousePressed(atool, evt, atool.getP1());
			atool.updateStatusMessage();
		}
		
		@Override
		public void mouseReleased(NewNavMeshRegionTool atool, MouseEvent evt)
		{
			atool.d_points.mouseReleased(atool, evt, atool.getP1());
			atool.updateStatusMessage();
			// Right-click ends a polygon with at least three committed points and otherwise
			// cancels the tool; any other button finishes as soon as a block has its two committed
			// corners.
			switch (evt.getButton()) {
			case MouseEvent.BUTTON3:
				Mode mode = atool.getMode();
				if (mode == Mode.POLY && atool.d_points.committedSize() >= 3)
					atool.finish();
				else
					atool.cancel();
				break;
			default:
				if (atool.getMode() == Mode.BLOCK && atool.d_points.committedSize() == 2)
					atool.finish();
			}
		}
		
		@Override
		public void mouseDragged(NewNavMeshRegionTool atool, MouseEvent evt)
		{
			atool.d_points.mouseDragged(atool, evt, atool.getP1());
			atool.updateStatusMessage();
		}
		
		@Override
		public void mouseMoved(NewNavMeshRegionTool atool, MouseEvent evt)
		{
			atool.d_points.mouseMoved(atool, evt, atool.getP1());
			atool.updateStatusMessage();
		}

		@Override
		public String getStatusMessage(NewNavMeshRegionTool atool)
		{
			return d_getToolMsg.apply(atool);
		}
	}

	enum Mode
	{
		/**
		 * We don't have any committed points yet.
		 */
		UNKNOWN,
		/**
		 * We have at least one committed point and some number of non-committed ones.
		 */
		POLY, 
		/**
		 * We have 2 points, the last one dragged, differing in both x and y.
		 */
		BLOCK
	}
}
