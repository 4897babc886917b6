// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

/** The values, taken at construction, of the scene options that filter accepts. */
public class CachedRenderOptions {
	private final Map<IPropertySet.Prop<?>, Object> d_vals = new HashMap<>();
	private final ISceneRenderOptions d_src;
	private final Predicate<IPropertySet.Prop<?>> d_filter;

	public CachedRenderOptions(ISceneRenderOptions src, Predicate<IPropertySet.Prop<?>> filter) {
		d_src = src;
		d_filter = filter;
		for (IPropertySet.Prop<?> p : IPropertySet.getAllDeclaredPublicStaticProps(ISceneRenderOptions.class)) {
			if (filter.test(p)) d_vals.put(p, src.get(p));
		}
	}

	/** The cached value of prop (props outside the filter are read from the options). */
	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_filter.test(prop) && d_vals.containsKey(prop) ? (T) d_vals.get(prop) : d_src.get(prop);
	}
}
