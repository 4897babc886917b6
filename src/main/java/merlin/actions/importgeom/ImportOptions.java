/*
 * Holds the settings for one import in a wrapped property set, and builds a cache of the model's
 * materials the first time it is asked for. The constructor stores the model under MD and installs
 * a supplier under MAT_CACHE that builds and then keeps the cache. reset, and any real change to
 * NEW_MODEL through set or remove, install a fresh supplier, so the next request rebuilds the
 * cache from the current settings. When NEW_MODEL is true the cache holds only materials the
 * model's material list reports as permanent; otherwise it holds every material. cleanup drops
 * FILE and MAT_CACHE.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class ImportOptions implements IPropertySet
{

	public static final Prop<File> FILE = new Prop<>("ImportOptions.FILE", null);
	public static final Prop<MerlinData> MD = new Prop<>("ImportOptions.MD", null);

	/** is this a new model (Materials may be redefined by file, instead of just reused) */
	public static final Prop<Boolean> NEW_MODEL = new Prop<>("ImportOptions.NEW_MODEL", true);

	/** lazily built cache of the model's materials */
	public static final Prop<Supplier<MaterialCache>> MAT_CACHE = new Prop<>("ImportOptions.MAT_CACHE", () -> null);

	private final IPropertySet d_props;

	public ImportOptions(MerlinData md)
	{
		d_props = new PropertySet();
		d_props.set(MD, md);

		resetMaterialCache();
	}

	private void resetMaterialCache()
	{
		// The one-element array is a mutable slot the lambda can fill, and also its lock. Each
		// call makes a new holder, so a supplier fetched earlier keeps its own cache and is not
		// affected by later resets.
		final MaterialCache[] holder = new MaterialCache[] { null };

		d_props.set(MAT_CACHE, () -> {
			// The lock ensures that concurrent first requests build only one cache and all of them
			// get the same instance.
			synchronized (holder)
			{
				if (holder[0] == null)
				{
					final Predicate<Material> filter;
					// NEW_MODEL is read when the cache is first built, not when the supplier is
					// installed. A change that arrives in between still takes effect.
					if (d_props.get(NEW_MODEL))
						filter = m -> d_props.get(MD).materials.isPermanent(m);
					else
						filter = Filters.acceptAll();
					final Collection<Material> c = MerlinUtil.flatten(d_props.get(MD).materials.getChildren(),
																		Material.class,
																		filter);
					holder[0] = new MaterialCache(c);
				}

				return holder[0];
			}
		});
	}

	public void reset(File file) throws IOException
	{
		d_props.set(FILE, file);
		resetMaterialCache();
	}

	public void cleanup()
	{
		d_props.remove(FILE);
		d_props.remove(MAT_CACHE);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// An equal value returns early, so setting NEW_MODEL to its current value does not throw
		// away a cache that is already built.
		if (Objects.equals(d_props.get(prop), val)) return;

		d_props.set(prop, val);

		if (prop == NEW_MODEL)
			resetMaterialCache();
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		// Removing a property that was never defined does nothing and leaves the material cache in
		// place.
		if (!isDefined(prop)) return;

		d_props.remove(prop);

		if (prop == NEW_MODEL)
			resetMaterialCache();
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}

}
