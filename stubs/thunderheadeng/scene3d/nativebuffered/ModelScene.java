// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.io.nativexfer.ANativeObject;

/**
 * A scene: the objects shown, the camera that looks at them, drawing options, a transform for
 * all of it, and regions outside of which nothing is shown. Nothing is drawn by this stand-in; the
 * scene keeps what it is handed.
 */
public class ModelScene extends ANativeObject {
	private static final long serialVersionUID = 1L;

	private Camera d_camera;
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	private final Matrix4d d_xform = new Matrix4d();
	private boolean d_immediate;
	private final List<IDisplayable> d_objects = new ArrayList<>();
	private final List<IRenderable> d_renderables = new ArrayList<>();
	private final List<ConvexHull> d_cullBoxes = new ArrayList<>();

	public ModelScene() {
		d_xform.setIdentity();
	}

	@Override
	public Class<?> resolveNativeClass() {
		return ModelScene.class;
	}

	public synchronized Camera getCamera() { return d_camera; }

	public synchronized void setCamera(Camera camera) { d_camera = camera; }

	public synchronized SceneRenderOptions getDrawProps() { return d_drawProps; }

	public synchronized void setDrawProps(SceneRenderOptions props) { d_drawProps = props; }

	/** Draws without vertex buffers when set. */
	public synchronized void forceImmediate(boolean immediate) { d_immediate = immediate; }

	public synchronized boolean isImmediate() { return d_immediate; }

	/** A transform applied to the whole scene; null for none. */
	public synchronized void setTransform(Matrix4d xform) {
		if (xform == null) d_xform.setIdentity();
		else d_xform.set(xform);
	}

	public synchronized Matrix4d getTransform() { return new Matrix4d(d_xform); }

	public synchronized void addObjects(IDisplayable... objs) { addObjects(Arrays.asList(objs)); }

	public synchronized void addObjects(Collection<? extends IDisplayable> objs) {
		for (IDisplayable o : objs) if (o != null && !d_objects.contains(o)) d_objects.add(o);
	}

	public synchronized void removeObjects(IDisplayable... objs) { removeObjects(Arrays.asList(objs)); }

	public synchronized void removeObjects(Collection<? extends IDisplayable> objs) { d_objects.removeAll(objs); }

	public synchronized void addSceneObjects(ISceneObject... objs) { addObjects(objs); }

	public synchronized void removeSceneObjects(ISceneObject... objs) { removeObjects(objs); }

	public synchronized void addRenderableObjects(IRenderable... objs) {
		for (IRenderable o : objs) if (o != null && !d_renderables.contains(o)) d_renderables.add(o);
	}

	public synchronized void removeRenderableObjects(IRenderable... objs) { d_renderables.removeAll(Arrays.asList(objs)); }

	/** Hides everything outside hull (until removed). */
	public synchronized void addCullBox(ConvexHull hull) { d_cullBoxes.add(hull); }

	public synchronized void removeCullBox(ConvexHull hull) { d_cullBoxes.remove(hull); }

	public synchronized List<IDisplayable> getObjects() { return new ArrayList<>(d_objects); }

	/** The bounds of the geometry shown (visible geometry displays), or an empty box. */
	public synchronized AABox getBounds() {
		AABox box = new AABox();
		for (IDisplayable o : d_objects) {
			if (o instanceof GeomDisplay && ((GeomDisplay) o).isVisible() && ((GeomDisplay) o).getSource() != null) {
				AABox b = ((GeomDisplay) o).getSource().getBounds();
				if (b != null && b.isValid()) box.add(b);
			}
		}
		return box;
	}
}
