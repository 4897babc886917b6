/*
 * Walks a Shape's path at the given flatness and maps each 2D point through transform at z = 0.
 * The resulting pieces go to a Collector as single points, line strips or polygons. Only move,
 * line and close segments are handled; other segment types are skipped. Polygons are produced only
 * when the shape is an Area; other closed subpaths become closed line strips.
 */
package merlin.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.ShapeUtil;

public class ShapeRasterizer
{
	public interface Collector
	{
		void addPoint(Point3d pos);
		void addLineStrip(boolean closed, Point3d... pts);
		void addPoly(Point3d... pts);
	}
	
	public static void rasterize(double flatness, Shape shape, Matrix4d transform, Collector collector)
	{
		assert flatness > 0;
		
		PathIterator pathIterator = ShapeUtil.getPathIterator(shape, null, flatness);
		double[] coords = new double[6];
		
		Point3d subpath_start = null;
		Point3d last_added_pt = null;
		boolean is_area = shape instanceof Area;
		List<Point3d> pointSeries = new ArrayList<>();
		
		while (!pathIterator.isDone())
		{
			switch (pathIterator.currentSegment(coords))
			{
				case PathIterator.SEG_MOVETO:
					subpath_start = xform(transform, coords, 0);
					// A move starts a new subpath, so any pending series is flushed first as an
					// open strip.
					endPointSeries(collector, false, is_area, pointSeries);
					last_added_pt = subpath_start;
					pointSeries.add(subpath_start);
					break;
				
				case PathIterator.SEG_LINETO:
					last_added_pt = advanceLineSeg(pointSeries, last_added_pt, xform(transform, coords, 0));
					break;
				
				case PathIterator.SEG_CLOSE:
					// Drops an explicit return to the start before closing. A square traced
					// (0,0),(1,0),(1,1),(0,1),(0,0) keeps four points.
					if (last_added_pt.equals(subpath_start))
					{
						pointSeries.remove(pointSeries.size() - 1);
					}
					
					endPointSeries(collector, true, is_area, pointSeries);
					break;
			}
			
			pathIterator.next();
		}
		
		// Flushes whatever series remains; this overload also catches a series that ends where it
		// began.
		endPointSeries(collector, is_area, pointSeries);
	}
	
	private static void endPointSeries(Collector collector, boolean closed, List<Point3d> pointSeries)
	{
		boolean did_close = false;
		
		if (pointSeries.size() > 2 && pointSeries.get(0).equals(pointSeries.get(pointSeries.size() - 1)))
		{
			// Last point repeats the first one: drop it and treat the series as closed
			pointSeries.remove(pointSeries.size() - 1);
			did_close = true;
		}
		
		endPointSeries(collector, did_close, closed, pointSeries);
	}
	
	private static void endPointSeries(Collector collector, boolean reallyCreatePoly, boolean closed, List<Point3d> pointSeries)
	{
		// A lone point becomes addPoint whatever the flags. An empty series adds nothing but is
		// still cleared.
		if (pointSeries.size() == 1)
		{
			collector.addPoint(pointSeries.get(0));
		}
		else if (pointSeries.size() > 1)
		{
			// Both flags must hold for a polygon; otherwise reallyCreatePoly alone decides whether
			// the strip is closed.
			if (reallyCreatePoly && closed)
			{
				collector.addPoly(toArray(pointSeries));
			}
			else
			{
				collector.addLineStrip(reallyCreatePoly, toArray(pointSeries));
			}
		}
		
		pointSeries.clear();
	}
	
	private static Point3d[] toArray(Collection<Point3d> pointSeries)
	{
		return pointSeries.toArray(new Point3d[pointSeries.size()]);
	}
	
	private static Point3d advanceLineSeg(List<Point3d> pointSeries, Point3d from, Point3d to)
	{
		// Skips consecutive duplicates: (0,0),(0,0),(1,0) adds only (1,0) after the start, and on
		// a repeat the previous point is returned unchanged.
		if (!from.equals(to))
		{
			pointSeries.add(to);
			from = to;
		}
		
		return from;
	}
	
	private static Point3d xform(Matrix4d trans, double[] coords, int start)
	{
		Point3d pt = new Point3d(coords[start + 0], coords[start + 1], 0);
		// Matrix4d.transform on a Point3d also applies the translation column.
		trans.transform(pt);
		
		return pt;
	}
	
	
}
