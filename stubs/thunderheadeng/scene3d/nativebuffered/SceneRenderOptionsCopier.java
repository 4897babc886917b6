// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.function.Predicate;

/**
 * Options that read through to src for the properties filter accepts, and keep their own values
 * for the others.
 */
public class SceneRenderOptionsCopier implements ISceneRenderOptions {
	private final SceneRenderOptions d_src;
	private final Predicate<Prop<?>> d_filter;
	private final SceneRenderOptions d_own = new SceneRenderOptions();

	public SceneRenderOptionsCopier(SceneRenderOptions src, Predicate<Prop<?>> filter) {
		d_src = src;
		d_filter = filter;
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return d_filter.test(prop) ? d_src.get(prop) : d_own.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_filter.test(prop) ? d_src.isDefined(prop) : d_own.isDefined(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		if (d_filter.test(prop)) d_src.set(prop, val);
		else d_own.set(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		if (d_filter.test(prop)) d_src.remove(prop);
		else d_own.remove(prop);
	}

	@Override
	public SceneRenderOptions getNativeProps() {
		SceneRenderOptions res = d_src.clone();
		for (java.util.Map.Entry<Prop<?>, Object> e : d_own.values().entrySet()) {
			@SuppressWarnings("unchecked")
			Prop<Object> p = (Prop<Object>) e.getKey();
			if (!d_filter.test(p)) res.set(p, e.getValue());
		}
		return res;
	}
}
