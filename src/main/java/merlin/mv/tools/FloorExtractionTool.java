/*
 * Tracks the cursor in the model view and passes the point under it to the tool's floor extractor,
 * which decides whether a floor can be extracted there. Mouse moves refresh that pick point. A
 * release refreshes it again and, when extraction is possible, extracts the floor and finishes the
 * tool. The point comes from a snapped imported face when there is one, otherwise from the active
 * floor's working height.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool.Ray;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class FloorExtractionTool extends MerlinTool<FloorExtractor3D>
{
	/** Tool to find extractable floors. */
	public FloorExtractionTool(ModelView view)
	{
		super(view, new Func());

		// Snapping considers only faces of imported geometry, and the override also rejects
		// geometry flagged as ignored in model generation.
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(
				ImportedGeom.class, GeomType.FACE)
		{
			@Override
			public boolean acceptPickObject(Object obj)
			{
				return super.acceptPickObject(obj)
						&& !((ImportedGeom) obj).isIgnoredInModelGeneration();
			}
		});
	}

	final void updateProps()
	{
		Collection<IsectInfo> snaps = super.getP1().snaps;
		// Snapped faces are tried in order until one allows extraction; if none does, the last one
		// tried stays set.
		if (!snaps.isEmpty())
			for (IsectInfo snap : snaps)
			{
				UnitPoint3D up = new UnitPoint3D(snap.isectPoint, Geometry.LENGTH_UNIT);
				ImportedGeom imported = (ImportedGeom) snap.obj;
				props().setPickPoint(up, imported);
				if (props().canExtractFloor())
					break;
			}
		else
		{
			// pick from floor level
			Ray ray = this.getPickRay();
			UnitDouble z = MerlinApp.getApp().getData().floors.getActive()
					.getWorkingZ();
			// The plane is horizontal, with an upward normal, offset by minus the working height
			// in model length units.
			Plane3d floorPlane = new Plane3d(0, 0, 1, -z.getValue(Geometry.LENGTH_UNIT));
			Point3d intersect = Inter3D.rayPlaneIntersection(ray.begin, ray.dir,
					floorPlane, 1.0E-6);
			// When the ray misses the plane, the pick point is cleared so a stale point is not
			// kept.
			if (intersect != null)
			{
				UnitPoint3D up = new UnitPoint3D(intersect, Geometry.LENGTH_UNIT);
				props().setPickPoint(up, null);
			}
			else
				props().setPickPoint(null, null);
		}
	}

	/**
	 * Class to receive events from the tool
	 */
	protected static class Func extends AToolFunction<FloorExtractionTool>
	{
		protected Func()
		{
			super();
		}

		@Override
		public Cursor getCursor(FloorExtractionTool t)
		{
			// no opinion
			return null;
		}

		@Override
		public void mouseDragged(FloorExtractionTool t, MouseEvent e)
		{
		}

		@Override
		public void mousePressed(FloorExtractionTool t, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(FloorExtractionTool t, MouseEvent e)
		{
			t.updateProps();
		}

		@Override
		public void mouseReleased(FloorExtractionTool t, MouseEvent e)
		{
			// The point is refreshed at the release position rather than trusting the last move
			// event; resume runs whether or not extraction happened.
			t.props().pause();
			t.updateProps();

			if (t.props().canExtractFloor())
			{
				t.props().extractFloor(e.getComponent());
				t.finish();
			}

			t.props().resume();
		}
	}
}
