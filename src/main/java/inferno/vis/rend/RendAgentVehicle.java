/*
 * Draws an agent vehicle with OpenGL immediate-mode calls from static methods. renderOpaque draws
 * debug overlays only for a selected agent: the remaining path from the current seek point, the
 * seek curve, and navigation-mesh direction candidates read from the KB debug properties.
 * renderTranslucent builds a prism from the vehicle footprint moved to the display height and
 * picks a color. It then passes the prism to renderBox when it has eight corners, or to
 * renderShape otherwise. Both render methods lock the vehicle's occupant object while reading its
 * state, and lineTo lifts each line slightly above the surface it is drawn on.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.DirData;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.sim.AgentVehicle;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

/**
 * Renders an agent vehicle.
 *
 */
public class RendAgentVehicle 
{
	/**
	 * When true, filled faces are skipped and only the wireframe and facing line are drawn;
	 * selected agents are drawn this way regardless.
	 */
	private static boolean SEE_THROUGH_AGENTS = false;

	public static void renderOpaque(GLView view, KB kb, AgentVehicle vehicle) throws Exception
	{
		OccAgent agent = vehicle.getAgent();

		// Holds the occupant's monitor so that other code synchronizing on the same object cannot
		// change the path, seek data or display location partway through drawing.
		synchronized(vehicle.getOcc())
		{
			//------- for rendering highlighted agent ------
			if (agent.isSelected())
			{
				Point3d p_seek = kb.getProps().getDbgP3D(vehicle.getOcc(), "pt_seek");

				// ---- path highlight -----
				GL11.glColor3d(0.9, 0.2, 0.2);
				PathFollow pf = agent.getPathFollow();

				if (pf != null && pf.getPath() != null)
				{
					// When the full-path filter is filtering all, the drawn count equals
					// n_full_path; otherwise it comes from getNumPoints(true), so points past
					// n_full_path can still be drawn.
					int n_full_path = pf.getPath().getNumPoints(false),
						n_search_path = (view.getFilters().isFilteringAllOf(RendOccAgent$FULL_PATH_FILTER.class)) ? n_full_path: pf.getPath().getNumPoints(true);

					IPathSeek[] pts = new IPathSeek[n_search_path];
					for (int k = 0; k < pts.length; k++)
						pts[k] = pf.getPath().pointAt(k);

					// index of the path point matching the current seek point
					int curTri = -1;
					// Finds the first path point whose seek location equals p_seek exactly
					// (Point3d.equals compares coordinates), so drawing starts at the agent's
					// current target instead of the path start.
					for (int i = 0; i < pts.length; i++)
					{
						TriPoint pt = pts[i].getSeekPt();
						if (pt != null && p_seek != null && pt.p.equals(p_seek))
						{
							curTri = i;
							break;
						}
					}
					// With no recorded seek point, drawing falls back to the first path point,
					// provided it has a seek location.
					if (p_seek == null && pts.length > 0 && pts[0].getSeekPt() != null)
						curTri = 0;

					if (curTri != -1)
					{
						GL11.glColor3d(0.9, 0.2, 0.2);
						RendOccAgent.point(pts[curTri].getSeekPt().p);
						// For example, with n_full_path=3 and 5 points from index 0, segment 2→3
						// is still red, then point 3, segment 3→4 and point 4 are magenta.
						for (int k = curTri; k < pts.length-1; k++)
						{
							lineTo(pts[k].getSeekPt().p, pts[k+1].getSeekPt().p);
							if ((k+1) == n_full_path)
								GL11.glColor3d(0.9, 0.2, 0.9);
							RendOccAgent.point(pts[k+1].getSeekPt().p);
						}
					}
				}

				// ---- pathfinding driver highlight -----
				if (p_seek != null)
				{
					GL11.glColor3d(0.2, 0.8, 0.2);
					// Saves line state so the width of 3 set next is undone by the matching
					// glPopAttrib.
					GL11.glPushAttrib(GL11.GL_LINE_BIT);

					GL11.glLineWidth(3);
						IParametric3D c = agent.getSeekCurve();
						if (c instanceof LineSeg3D)
						{
							LineSeg3D ls = (LineSeg3D)c;
							lineTo(ls.p1, ls.p2);
						}
						else
						{
							Point3d pt;
							final int segs = 15;
							// A non-line curve is approximated by 15 chords sampled at parameters
							// k/15 and (k+1)/15; lineSeg is given a start point and an offset
							// vector, hence Util3D.vector.
							for (int k = 0; k < segs; k++)
							{
								pt = c.get((double)k / segs);
								RenderUtil.lineSeg(pt, Util3D.vector(pt, c.get((double)(k+1) / segs)));
							}
						}

						GL11.glPushMatrix();
							GL11.glTranslated(p_seek.x, p_seek.y, p_seek.z + 0.05);
						GL11.glPopMatrix();
					GL11.glPopAttrib();
				}
				
				// This debug object is optional; when absent, the direction overlay is skipped.
				Serializable qdir = kb.getProps().getDbgObj(vehicle.getOcc(), "NAVMESH_DIR");
				if (qdir != null)
				{
					// This width is not covered by a push/pop, so it is reset to 1 further down.
					GL11.glLineWidth(3);
					
					NavigateMeshData dirData = (NavigateMeshData) qdir;
					
					final int idx = dirData.getBestDirIndex();
					
					
					// The isEmpty check guards get(idx); the best direction is drawn thick in
					// whichever color is current at this point.
					if (!dirData.getData().isEmpty() && 
							dirData.getData().get(idx).dir != null)
					{
						// render the best dir
						RenderUtil.lineSeg(vehicle.getOcc().getDisplayLoc(), 
									dirData.getData().get(idx).dir);
					}
					
					GL11.glLineWidth(1);
					GL11.glColor3d(0, 0, 1);
					
					// Every candidate, including the best one, is then redrawn thin and blue from
					// the display location.
					for (DirData d : dirData.getData())
					{
						if (d.dir != null)
							RenderUtil.lineSeg(vehicle.getOcc().getDisplayLoc(),
									d.dir);
					}
				}
			}
		}
	}

	
	public static void renderTranslucent(GLView view, KB kb, AgentVehicle a)
	{
		if (kb.getProps().isNull() || view.getFilters().isFilteringAllOf(RendOccAgent$OCC_FILTER.class))
			return;



		synchronized(a.getOcc())
		{
			OccAgent agent = a.getAgent();

			// compute where to draw it
			Point3d p3a = a.getOcc().getDisplayLoc();
			// h is the body height used to raise the top ring; posZshift is set from the first
			// footprint point.
			double posZ = p3a.z,
				   posZshift = 0,
				   h = a.getOcc().bodyShape.getHeight(); 
			
			Point3d[] p = a.getPoints();
			if (!view.getFilters().isFilteringAllOf(RendAgentVehicle$DISPLAY_ORIENT.class))
			{
				PolygonShape poly = (PolygonShape) a.getShape().orientTo(a.getOcc().displayOrient).moveTo(agent.getPos());
				p = poly.getPoints();
			}
			
			// _p holds the bottom ring in its first half and the same x,y raised by h in its
			// second half, the layout renderShape relies on.
			Point3d[] _p = new Point3d[2 * p.length];
			for (int k = 0; k < p.length; k++)
			{
				_p[k] = new Point3d(p[k]);
				
				// For example, posZ=2.0 and a first point at z=0.5 give a shift of 1.5 added to
				// every point, so the footprint keeps its relative heights but starts at the
				// display height.
				if (k == 0)
					posZshift = posZ - _p[k].z;
				_p[k].z += posZshift;
			}
			for (int k = 0; k < p.length; k++)
			{
				_p[k + p.length] = new Point3d(_p[k].x, _p[k].y, _p[k].z + h);
			}

			Color color = RenderUtil.toColor(a.getOcc().visColor);
			// Priority falls into bands 0.5 wide: 0.7 gives green, 2.2 gives red, and anything
			// negative or 2.5 and above gives black.
			if (!(view.getFilters().isFilteringAllOf(RendOccAgent$COLOR_PRIORITY_FILTER.class)))
			{
				double priority = agent.getPriority(kb);
				
				if (priority >= 0 && priority < 0.5)
					color = Color.blue;
				else if (priority >= 0.5 && priority < 1.0)
					color = Color.green;
				else if (priority >= 1.0 && priority < 1.5)
					color = Color.yellow;
				else if (priority >= 1.5 && priority < 2.0)
					color = Color.orange;
				else if (priority >= 2.0 && priority < 2.5)
					color = Color.red;
				else
					color = Color.black;
			}
			// Eight points means a four-point footprint, which is drawn as a box; other counts are
			// drawn as a general prism.
			if (_p.length == 8)
			{
				// render as box
				final Box3d box3d = new Box3d(_p);
				renderBox(box3d, a, color, h);
			}
			else
				renderShape(_p, a, color, h);
		}		
	}

	/** Renders a shape.
	 * @param p The bottom points followed by the top points
	 * @param color
	 * @param h the height
	 */
	private static void renderShape(Point3d[] p, AgentVehicle a, Color color, double h)
	{
		// Requires the bottom ring followed by a top ring of equal length.
		assert (p.length % 2 == 0);

		
		// render quads		
		Point3d[][] quads = new Point3d[p.length/2][4];
		// Each side quad joins bottom k, the next bottom point (wrapping to 0), and the two points
		// above them. With 4 footprint points, quad 3 is bottom 3, bottom 0, top index 4 and top
		// index 7.
		for (int k = 0; k < p.length / 2; k++)
		{
			quads[k][0] = p[k];
			quads[k][1] = p[(k + 1) % (p.length / 2)];  // 1 gets 0 for last
			quads[k][2] = p[(k + 1) % (p.length / 2) + p.length / 2]; // 2 gets top of 1
			quads[k][3] = p[k + p.length / 2];
		}

		OccAgent agent = a.getAgent();
		if (!SEE_THROUGH_AGENTS && !agent.isSelected())
		{
			GL11.glBegin(GL11.GL_QUADS);
			
			int r = color.getRed(),  
			g = color.getGreen(), b = color.getBlue();
			
			if (r == 102 && g == 102 && b == 255)
				r = 0;	// darken the light blue
			
			GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
			for (Point3d[] q : quads)
			{
				for (int k = 0; k < 4; k++)
				{
					Point3d p3 = q[k];
					GL11.glVertex3d(p3.x, p3.y, p3.z);
				}
			}
			GL11.glEnd();
			
			// bottom poly
			GL11.glBegin(GL11.GL_POLYGON);
				for (int k = 0; k < p.length / 2; k++)
				{
					Point3d p3 = p[k];
					GL11.glVertex3d(p3.x, p3.y, p3.z);
				}
			GL11.glEnd();

			// top poly
			GL11.glBegin(GL11.GL_POLYGON);
				for (int k = p.length / 2; k < p.length; k++)
				{
					Point3d p3 = p[k];
					GL11.glVertex3d(p3.x, p3.y, p3.z);
				}
			GL11.glEnd();
		}

		// The black wireframe and facing line are drawn even for selected or see-through agents.
		GL11.glColor3d(0, 0, 0);

		// wireframe
		for (Point3d[] q : quads)
		{
			for (int k = 0; k < 4; k++)
			{
				int k2 = (k + 1) % 4;
				lineTo(q[k], q[k2]);
			}
		}

		// facing
		Point3d p3 = new Point3d(a.getOcc().getDisplayLoc());
		p3.z += h;

		// The facing line starts at the display location raised by h and runs half the body length
		// along the facing direction, kept level at that height.
		Point3d p2 = new Point3d(p3);
		double dist = a.getBody().length / 2.0;
		Vector3d dir = new Vector3d(agent.getDirFacing());
		dir.normalize();
		dir.scale(dist);
		p2.add(dir);
		p2.z = p3.z;
		lineTo(p3, p2);
	}

	public static AABox getBounds(AgentVehicle t)
	{
		return t.getCurrentBoundingBox();
	}

	/**
	 * Same drawing as renderShape, but faces come from Box3d, and it also draws a 16-segment
	 * circle of the occupant radius at the display location.
	 */
	private static void renderBox(Box3d box, AgentVehicle a, Color color, double h)
	{
		OccAgent agent = a.getAgent();
		if (!SEE_THROUGH_AGENTS && !agent.isSelected())
		{
			GL11.glBegin(GL11.GL_QUADS);
			int r = color.getRed(),  
				g = color.getGreen(), b = color.getBlue();
			if (r == 102 && g == 102 && b == 255)
				r = 0;	// darken the light blue
				
			GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
			for (Point3d[] q : box.getFaces())
			{
				for (int k = 0; k < 4; k++)
				{
					Point3d p3 = q[k];
					GL11.glVertex3d(p3.x, p3.y, p3.z);
				}
			}
			GL11.glEnd();
		}

		GL11.glColor3d(0, 0, 0);

		// wireframe
		for (Point3d[] q : box.getFaces())
		{
			for (int k = 0; k < 4; k++)
			{
				int k2 = (k + 1) % 4;
				lineTo(q[k], q[k2]);
			}
		}

		// facing
		Point3d p3 = new Point3d(a.getOcc().getDisplayLoc());
		p3.z += h;

		Point3d p2 = new Point3d(p3);
		double dist = a.getBody().length / 2.0;
		Vector3d dir = new Vector3d(agent.getDirFacing());
		dir.normalize();
		dir.scale(dist);
		p2.add(dir);
		p2.z = p3.z;
		lineTo(p3, p2);
		
		//---- radius
		GL11.glPushAttrib(GL11.GL_LINE_BIT);
		GL11.glPushMatrix();
		final double R = agent.getOccupantRadius();
		final Point3d loc = new Point3d(a.getOcc().getDisplayLoc());
		GL11.glTranslated(loc.x, loc.y, loc.z);
		RenderUtil.renderCircle(R, 16);
		GL11.glPopMatrix();
		GL11.glPopAttrib();


	}
	
	/**
	 * Both ends are lifted by 0.01 so lines sit just above faces at the same height and are not
	 * hidden by them.
	 */
	private static void lineTo(Point3d a, Point3d b)
	{
		final double EPS = 0.01;
		GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(a.x, a.y, a.z + EPS);
			GL11.glVertex3d(b.x, b.y, b.z + EPS);
		GL11.glEnd();		
	}
}
