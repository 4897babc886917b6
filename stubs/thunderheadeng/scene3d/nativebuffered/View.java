// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing; view geometry is computed.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.util.Pair;

/** A camera seen through a component: maps between screen points and the world. */
public class View {
	private final IRenderSurface d_surface;
	private final Supplier<Camera> d_camera;

	/** The view of scene's camera on surface. */
	public View(IRenderSurface surface, ModelScene scene) {
		this(surface, scene::getCamera);
	}

	public View(IRenderSurface surface, Supplier<Camera> camera) {
		d_surface = surface;
		d_camera = camera;
	}

	public Component getComponent() { return d_surface.getComponent(); }

	public Camera getCamera() { return d_camera.get(); }

	private int w() { return Math.max(getComponent().getWidth(), 1); }

	private int h() { return Math.max(getComponent().getHeight(), 1); }

	/** The world point at screen (p.x, p.y), at depth p.z (0: near clip plane, 1: far). */
	public Point3d screenToWorld(Point3d p) {
		return getCamera().screenToWorld(p, w(), h());
	}

	/** The screen point of world point p, with its depth as z. */
	public Point3d worldToScreen(Point3d p) {
		return getCamera().worldToScreen(p, w(), h());
	}

	/** The ray from the camera through screen point p: its origin and direction. */
	public Pair<Point3d, Vector3d> getPickRay(Point2d p) {
		return getCamera().getRay(p.x, p.y, w(), h());
	}

	/** The part of the world seen through the screen rectangle from a to b. */
	public Box3d toFrustum(Point2d a, Point2d b) {
		double x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x);
		double y0 = Math.min(a.y, b.y), y1 = Math.max(a.y, b.y);
		double[][] xy = { { x0, y1 }, { x1, y1 }, { x1, y0 }, { x0, y0 } };
		Point3d[] pts = new Point3d[8];
		for (int i = 0; i < 4; i++) {
			pts[i] = screenToWorld(new Point3d(xy[i][0], xy[i][1], 0));
			pts[i + 4] = screenToWorld(new Point3d(xy[i][0], xy[i][1], 1));
		}
		return new Box3d(pts);
	}
}
