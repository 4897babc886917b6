package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr.Display;
import merlin.mv.displays.IMerlinDisplay;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPrimProps.Edge;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.CursorTool.Ray;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.units.UnitDouble;

/**
 * Tool to measure the length of a path of picked points.
 */
public class MeasureTool extends CursorTool
{
	/**
	 * Interface for anyone that we wish to be informed of the distance
	 * measured.
	 */
	public static interface IMeasureListener
	{
		/**
		 * Do something with the total measured distance. */
		public void measurementMade(UnitDouble totallen);
	}

	/** Told while a measurement is being taken, so the view can say what to do next. */
	public static interface Listener
	{
		public void measurementInProgress(MeasureTool tool);
	}

	/** Actor for display */
	private final Display d_actor;

	/** Listener for the measurement in progress. */
	Listener d_progressListener;

	/** Listener for total length computation. */
	IMeasureListener d_measureListener;

	/** Points picked so far. */
	final List<Point3d> d_points;

	/** Create a new tool */
	public MeasureTool(ModelView view)
	{
		super(view, NavtoolUtil.newPannableDrawTool(new Func()));
		// The right button finishes the measurement, so it must not cancel the tool.
		setCancelOnRightClick(false);
		setSnapInfo(SnapMode.ANY, null);
		d_points = new ArrayList<>();
		// d_points must exist before the display is built, because createDisplay reads it.
		d_actor = new Display(view.getDisplayProps(), createDisplay(d_points));
	}

	/**
	 * Return a geometry to represent the so-far measured line.
	 * @param points point list for geometry
	 * @return geometry to display
	 */
	protected IMerlinGeomSrc createDisplay(List<Point3d> points)
	{
		// This reads d_points, not the points argument. A line needs two ends, so with fewer than
		// two points an empty geometry is shown.
		if(d_points.size() < 2) return new ImportedGeom("");
		final PolyLine line = new PolyLine((Point3d[]) d_points
				.toArray(new Point3d[d_points.size()]));
		final Edge edge = new Edge(Color.YELLOW, 3.0, IPrimProps.DEF_STIPPLE, 0);
		return new ImportedGeom("", new DisplayGeom(GeomNodeUtil
				.newNode(line), edge));
	}

	/** Return the display for the measured path. */
	public IMerlinDisplay getDisplay() {
		return d_actor;
	}

	public void setListener(IMeasureListener l) { d_measureListener = l; }

	public void setListener(Listener l) { d_progressListener = l; }

	/** True once the first point of the measurement is picked. */
	public boolean hasMeasurement() { return !d_points.isEmpty(); }

	/**
	 * Compute and return the total path length. It's a projection.
	 * @return total measured length
	 */
	final UnitDouble measurePath()
	{
		final List<Point3d> points = new ArrayList<Point3d>(d_points.size());
		for(Point3d p : d_points)
			points.add(filterPoint(p));
		
		double totallen = 0.0;
		// Sums the segment lengths. Points (0,0,0), (3,4,0), (3,4,12) give 5 + 12 = 17; zero or
		// one point gives 0.
		for (int which = 0; which < points.size() - 1; which++)
		{
			Point3d p = points.get(which);
			Point3d np = points.get(which + 1);
			double diff = p.distance(np);
			totallen += diff;
		}
		return new UnitDouble(totallen, Geometry.LENGTH_UNIT);
	}

	/**
	 * Implementation of the Abort method.
	 */
	@Override
	public boolean cancel()
	{
		// Repaint is paused so that clearing the path and cancelling produce a single redraw.
		pauseRepaint();
		{
			d_points.clear();
			updateActor(d_points);
			fireProgress();
		}
		boolean super_val = super.cancel();
		resumeRepaint();
		return super_val;
	}
	
	/** 
	 * Filter a point by projecting from the eye through the point into the
	 * plane of the filtering camera.
	 * @param p point to filter
	 * @return filtered point
	 */
	private Point3d filterPoint(Point3d p)
	{
		final Camera pc = getView().getCamera();
		// A perspective view keeps the point as is; other cameras project it onto their reference
		// plane. If the ray misses that plane, the original point is kept.
		if(pc instanceof PerspectiveCamera) return p; // don't need to
		
		final Plane3d plane = pc.getRefPlane();
		final Ray ray = this.getPickRay(p);
		Point3d ins;
		return (ins = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane,
				1.0e-6)) != null ? ins : p;  
	}

	/**
	 * Rebuild the displayed geometry from the given points and repaint.
	 */
	final void updateActor(List<Point3d> points)
	{
		d_actor.setSource(createDisplay(points));
		repaintSurface();
	}

	/** Tells the progress listener the current state of the measurement. */
	final void fireProgress()
	{
		if(d_progressListener != null)
			d_progressListener.measurementInProgress(this);
	}

	/**
	 * The functional implementation for the tool.
	 */
	static protected class Func extends AToolFunction<MeasureTool>
	{
		/** Constructor for this functional implementation */
		protected Func()
		{
		}

		public void mouseDragged(MeasureTool t, MouseEvent e)
		{
		}

		public void mousePressed(MeasureTool t, MouseEvent e)
		{
		}

		/** Show the path extended to the current snap point. */
		public void mouseMoved(MeasureTool t, MouseEvent e)
		{
			// The cursor point is appended only so the preview reaches the cursor. It is removed
			// after the display is rebuilt, so that only clicked points stay stored.
			t.d_points.add(new Point3d(t.getP1().referenceSnap));
			t.updateActor(t.d_points);
			t.d_points.remove(t.d_points.size() - 1); // because of split impl
			t.fireProgress();
		}

		/** The left button adds a point; the right button reports the
		 * measurement and finishes the tool. */
		public void mouseReleased(MeasureTool t, MouseEvent e)
		{
			if(e.getButton() == MouseEvent.BUTTON1)
			{
				t.d_points.add(new Point3d(t.getP1().referenceSnap));
				t.updateActor(t.d_points);
				t.fireProgress();
				return;
			}
			if(e.getButton() == MouseEvent.BUTTON3)
			{
				t.updateActor(t.d_points);
				// Repaint is resumed only while the listener is given the total; the path is
				// cleared afterward.
				t.resumeRepaint();
				if(t.d_measureListener != null) 
					t.d_measureListener.measurementMade(t.measurePath());
				t.pauseRepaint();
				t.d_points.clear();
				t.updateActor(t.d_points);
				t.finish();
				return;
			}
			return;
		}

		/**
		 * @return cursor to use for the tool.
		 */
		public Cursor getCursor(MeasureTool t)
		{
			return null;
		}

		/**
		 * Return the message that we wish to post to the user.
		 */
		public String getStatusMessage(MeasureTool t)
		{
			Point3d p2 = t.getP1().referenceSnap;
			String ret;
			// The point number is one more than the stored count, which is the number the next
			// click will get.
			ret = String.format(Intl.intl("Point %d: %s"), t.d_points.size() + 1, t
					.toString(p2));
			if(t.d_points.size() > 0)
			{
				// The cursor point is added briefly so the total includes the segment to the
				// cursor, then removed at once.
				t.d_points.add(p2);
				UnitDouble len = t.measurePath();
				t.d_points.remove(t.d_points.size() - 1); // split
				String subret;
				subret = "        "
						+ String.format(Intl.intl("[total length = %s]"), t.toString(len
								.getValue(Geometry.LENGTH_UNIT)));
				ret += subret;
			}
			return ret;
		}
	}
}
