// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/** Scene drawing options; observers hear of each change. */
public class SceneRenderOptions extends Observable implements ISceneRenderOptions, Cloneable {
	private LinkedHashMap<Prop<?>, Object> d_vals = new LinkedHashMap<>();

	public SceneRenderOptions() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> T get(Prop<T> prop) {
		return d_vals.containsKey(prop) ? (T) d_vals.get(prop) : prop.defVal;
	}

	@Override
	public synchronized <T> boolean isDefined(Prop<T> prop) {
		return d_vals.containsKey(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		synchronized (this) {
			d_vals.put(prop, val);
		}
		setChanged();
		notifyObservers(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		synchronized (this) {
			if (d_vals.remove(prop) == null) return;
		}
		setChanged();
		notifyObservers(prop);
	}

	synchronized Map<Prop<?>, Object> values() {
		return new LinkedHashMap<>(d_vals);
	}

	@Override
	public SceneRenderOptions getNativeProps() {
		return clone();
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized SceneRenderOptions clone() {
		SceneRenderOptions c = new SceneRenderOptions();
		c.d_vals = (LinkedHashMap<Prop<?>, Object>) d_vals.clone();
		return c;
	}

	public boolean drawWireframe() { return get(DRAW_WIREFRAME); }

	public void setDrawWireframe(boolean b) { set(DRAW_WIREFRAME, b); }

	public boolean drawOutlines() { return get(DRAW_OUTLINES); }

	public void setDrawOutlines(boolean b) { set(DRAW_OUTLINES, b); }

	public boolean showMaterials() { return get(SHOW_MATERIALS); }

	public void setShowMaterials(boolean b) { set(SHOW_MATERIALS, b); }

	public void setAutoClip(boolean b) { set(AUTO_CLIP, b); }

	public void setDepthTestEnabled(boolean b) { set(DEPTH_TEST, b); }

	public LightModel getLightModel() { return get(LIGHTMODEL); }

	public void setLightModel(LightModel m) { set(LIGHTMODEL, m); }
}
