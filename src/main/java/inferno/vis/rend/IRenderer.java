package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

/**
 *  Rendering routine for an object.
 *
 * @param <T> type of object to render
 */
public interface IRenderer<T>
{
	public void renderOpaque(GLView view, KB kb, T t) throws Exception ;
	public void renderTranslucent(GLView view, KB kb, T t) throws Exception ;

	/**
	 *  The bounding box for this object.
	 */
	public AABox getBounds(T t);


	/**
	 * Helpers that emit one vertex. They only take effect between a GL11.glBegin and its matching
	 * glEnd.
	 */
	public default void vertex3d(Point3d p)    { GL11.glVertex3d(p.x, p.y, p.z); }
	public default void vertex3f(Point3f p)    { GL11.glVertex3f(p.x, p.y, p.z); }
}
