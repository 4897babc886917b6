/*
 * Draws an attractor as a flat disk with a black outline at its location. The radius is its
 * influence radius for line-of-sight attractors and 1 otherwise. Disk and outline geometry are
 * compiled once into OpenGL display lists on first use and then reused, so they belong to the GL
 * context current at that time. The fill is orange, or a rainbow color-map value of the influence
 * when the influence filter passes. getBounds applies the same radius rule, so the box matches the
 * drawn disk.
 */
package inferno.vis.rend;

import common.vis.ColorMaps;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.vis.GLView;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

/**
 * Rendering routine for an attractor.
 *
 */
public class RendAttractor implements IRenderer<AttractorSim>
{
	private static final double DEFAULT_RADIUS = 1;
	private static final Color COLOR = Color.orange;

	/**
	 * -1 means the list has not been generated yet; the getters must run with a current GL
	 * context.
	 */
	private int d_diskId = -1, d_outlineId = -1;

	private int getDisk()
	{
		if (d_diskId == -1)
		{
			d_diskId = GL11.glGenLists(1);
			GL11.glNewList(d_diskId, GL11.GL_COMPILE);
			RenderUtil.renderDisk(DEFAULT_RADIUS);
			GL11.glEndList();
		}
		return d_diskId;
	}
	private int getOutline()
	{
		if (d_outlineId == -1)
		{
			d_outlineId = GL11.glGenLists(1);
			GL11.glNewList(d_outlineId, GL11.GL_COMPILE);
			RenderUtil.renderCircle(DEFAULT_RADIUS, 16);
			GL11.glEndList();
		}
		return d_outlineId;
	}

	@Override
	public void renderOpaque(GLView v, KB kb, AttractorSim o) throws Exception
	{
	}

	@Override
	public void renderTranslucent(GLView v, KB kb, AttractorSim a) throws Exception
	{
		if (!v.testFilter(RendAttractor$FILTER.class))
			return;


		TriPoint loc = a.getLocation();
		if (loc == null)
			return;
		GL11.glPushMatrix();
			Point3d p = loc.p;
			// The 0.05 lift keeps the disk just above the surface at the location.
			GL11.glTranslated(p.x, p.y, p.z + 0.05);
			double renderRadius = a.awareness == AttractorSim.Awareness.LINE_OF_SIGHT ? a.influenceRadius : DEFAULT_RADIUS;
			// Only x and y are scaled, so the unit-radius lists are drawn renderRadius wide.
			GL11.glScaled(renderRadius, renderRadius, 1);
			
			if (v.testFilter(RendAttractor$INFLUENCE.class))
			{
				double upper = 1.0;
				
				double temp = KnownFuncs.linInterp(0, 0, upper, 1, a.getInfluence());
				float[] color = new float[3];
				ColorMaps.RAINBOW2.getColor((float)temp, color);
				// Alpha comes from COLOR, so the mapped fill has the same opacity as the default
				// orange.
				GL11.glColor4f(color[0], color[1], color[2], COLOR.getAlpha()/255f);
			}
			else
				RenderUtil.glColor4(RendAttractor.COLOR);
			GL11.glCallList(getDisk());

			RenderUtil.glColor4(Color.BLACK);
			GL11.glCallList(getOutline());
		GL11.glPopMatrix();
	}

	@Override
	public AABox getBounds(AttractorSim r)
	{
		TriPoint pt = r.getLocation();
		// Without a location, an empty box is returned, matching renderTranslucent drawing
		// nothing.
		if (pt == null)
			return new AABox();
		Point3d p = pt.p;
		double renderRadius = r.awareness == AttractorSim.Awareness.LINE_OF_SIGHT ? r.influenceRadius : DEFAULT_RADIUS;
		// The box is flat in z, like the disk it bounds.
		return new AABox(p.x - renderRadius, p.y - renderRadius, p.z, p.x + renderRadius, p.y + renderRadius, p.z);
	}

}
