package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

/**
 *  Renders a TriWorld mesh.
 *
 */
public class RendMeshTri implements IRenderer<Tri>
{
	/** Used for coloring level of service of tris by occupant density (people/m^2):
	 *  LOS A  ≤ 0.828
	 *  LOS B  ≤ 1.076
	 *  LOS C  ≤ 1.538
	 *  LOS D  ≤ 3.588
	 *  LOS E  ≤ 5.382
	 *  LOS F  (no limit)
	 */
	private static Point3d[] losColors = new Point3d[]
												{
													new Point3d(1,1,1),
													new Point3d(1, 1, 0.517),
													new Point3d(1, 1, 0.129),
													new Point3d(1, 0.808, 0),
													new Point3d(1, 0.549, 0),
													new Point3d(1, 0.259, 0)
												};
	/**
	 * Maps density to a losColors index from 0 to 5. For example, 2.0 people/m^2 gives 3.
	 */
	private static int getLoS(double density)
	{
		if (density <= 0.828) return 0;
		if (density <= 1.076) return 1;
		if (density <= 1.538) return 2;
		if (density <= 3.588) return 3;
		if (density <= 5.382) return 4;
		return 5;
	}

	/**
	 * Buffer passed as the target each time an animated triangle's transform is applied.
	 */
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);


	private static Point3d convert(Color c)
	{
		float[] comps = new float[3];
		c.getColorComponents(comps);
		return new Point3d(comps[0], comps[1], comps[2]);
	}


	/**
	 * 	Render a triangle colored by level of service or by flags.
	 * */
	@Override
	public void renderOpaque(GLView view, KB kb, Tri t)
	{
		if (!RenderUtil.isVisible(view, kb, t.node))
			return;

		Point3d color = null;
		
		// When COLOR_BY_FLAGS is filtered out, tris are colored by level of service. Otherwise
		// they are colored by flags.
		if (view.getFilters().isFilteringAllOf(RendMeshTri$COLOR_BY_FLAGS.class))
		{	// level of service coloring

			if (t.terrain.isOpen())
			{
				ANode n = t.node;
				// For example, 3 occupants on 2 m^2 gives 1.5, which is LOS C (index 2).
				double density = n.getNumOccupants() / n.getArea();
							
				color = losColors[getLoS(density)];
			}
			else if (t.terrain.isStair())
				color = new Point3d(0.9, 0.7, 0.6);
			else if (t.terrain.isRamp())
				color = new Point3d(0.6, 0.7, 0.6);
	
			// Copies the color before scaling so the shared losColors entries are not changed. The
			// factor is capped at 1, so colors can only darken.
			color = new Point3d(color);
			color.scale(Math.min(1, t.getSpeedModifier().getAbsoluteSpeed(1, false)));
		
		}
		else
		{	// flag coloring

			// Flag 2 takes precedence over flag 1.
			if (t.testAnyFlags(2))
				color = new Point3d(1, 0, 0);	// red
			else if (t.testAnyFlags(1))
				color = convert(Color.ORANGE);      // orange
			else
				color = convert(Color.WHITE);
		}

		render(view, kb, t, color);
	}

	@Override
	public void renderTranslucent(GLView v, KB kb, Tri o)
	{
	}

	/**
	 * Render a triangle.
	 * <pre>
	 * 		z|      n
	 * 		 |    / |
	 * 		 | _/ _ |
	 * 		 |/   \ |
	 * 		 u      v
	 *
	 * </pre>
	 * @param color is the color to use
	 */
	public void render(GLView view, KB kb, Tri t, Point3d color)
	{
		Point3d u = t.v[0].p,
				 v = t.v[1].p,
				 n = t.v[2].p;

		// apply the node's animation transform
		boolean animating = RenderUtil.isAnimating(view, kb, t.node);
		// The matrix is pushed only when animating, so the node's transform applies to this
		// triangle alone.
		if (animating)
		{
			Matrix4d m = t.node.getAnimXform();
			GL11.glPushMatrix();
			GL11.glMultMatrix(RenderUtil.toGLTransform(m, d_matrixBuffer));
		}


		// render filled triangle
			GL11.glColor3d(color.x, color.y, color.z);


		GL11.glBegin(GL11.GL_TRIANGLES);
			GL11.glVertex3d(u.x, u.y, u.z);
			GL11.glVertex3d(v.x, v.y, v.z);
			GL11.glVertex3d(n.x, n.y, n.z);
		GL11.glEnd();

		if (animating)
			GL11.glPopMatrix();

	}


	@Override
	public AABox getBounds(Tri t)
	{
		Point3d u = t.v[0].p,
				v = t.v[1].p,
				n = t.v[2].p;
		// Bounds come from the three raw vertices, without the animation transform.
		return new AABox(new Point3d[]{u, v, n});
	}
}
