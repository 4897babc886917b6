/*
 * Scene provider that sends every object to one fixed scene and uses one filter for it. The
 * single-argument constructor uses an accept-all filter.
 */
package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

public class DefSceneFinder<T extends IDisplayableGeomSrc> implements ISceneProvider<T>
{
	private final ModelScene d_scene;
	private final Predicate<T> d_filter;

	public DefSceneFinder(ModelScene scene)
	{
		this(scene, Filters.acceptAll());
	}

	public DefSceneFinder(ModelScene scene, Predicate<T> filter)
	{
		super();
		d_scene = scene;
		d_filter = filter;
	}

	@Override
	public ModelScene getScene(T obj)
	{
		// Ignores obj and never consults the filter, so objects the filter would reject are still
		// mapped to this scene.
		return d_scene;
	}

	@Override
	public Collection<? extends ModelScene> getPossibleScenes()
	{
		return Collections.singleton(d_scene);
	};

	@Override
	public Predicate<T> getFilter(ModelScene s)
	{
		// The same filter is returned for any scene passed in, including scenes other than
		// d_scene.
		return d_filter;
	};

}
