/*
 * Assigns objects to scenes by their place in the model hierarchy. The constructor takes
 * alternating parent and scene arguments. getScene checks the pairs in order and returns the first
 * scene whose parent has the object as a descendant; the last pair acts as the fallback whatever
 * its parent. getFilter gives each scene a test for descent from its own parent.
 */
package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import merlin.data.MerlinHierarchy;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class DescendentSceneFinder<T extends IDisplayableGeomSrc> implements ISceneProvider<T>
{
	final MerlinHierarchy d_hierarchy;
	private final List<ParentScene> d_parentScenes;

	// scene will be applied to all members of the parent EXCEPT those members
	// of any scenes BEFORE it that are also descendants of that parent
	public DescendentSceneFinder(MerlinHierarchy hierarchy, Object... parentScene)
	{
		super();
		d_hierarchy = hierarchy;

		// Arguments come as parent, scene pairs, so the count must be even, and every second
		// argument must be a ModelScene or the cast fails.
		assert (parentScene.length % 2) == 0;

		d_parentScenes = new ArrayList<>(parentScene.length / 2);
		for (int i = 0; i < parentScene.length; i += 2)
			d_parentScenes.add(new ParentScene(parentScene[i], (ModelScene) parentScene[i + 1]));
	}

	@Override
	public Collection<? extends ModelScene> getPossibleScenes()
	{
		return theUtil.map(d_parentScenes,n -> n.scene);
	}

	@Override
	public ModelScene getScene(T obj)
	{
		// The final pair is never tested: with pairs (A,s1),(B,s2), an object under A gets s1 and
		// anything else gets s2. At least one pair is needed, because an empty list makes end -1.
		int end = d_parentScenes.size() - 1;
		for (int i = 0; i < end; i++)
		{
			ParentScene n = d_parentScenes.get(i);
			if (d_hierarchy.isDescendent(n.parent, obj))
				return n.scene;
		}

		return d_parentScenes.get(end).scene;
	}

	@Override
	public Predicate<T> getFilter(ModelScene s)
	{
		// Scenes are matched by identity; if one scene appears in several pairs, the parent from
		// the first of those pairs is used.
		for (final ParentScene ps : d_parentScenes)
			if (ps.scene == s)
				return new Predicate<T>()
				{
					@Override
					public boolean test(T t)
					{
						return d_hierarchy.isDescendent(ps.parent, t);
					}
				};

		// A scene not configured here accepts nothing.
		return Filters.rejectAll();
	}

	static class ParentScene
	{
		public final Object parent;
		public final ModelScene scene;

		public ParentScene(Object parent, ModelScene scene)
		{
			super();
			this.parent = parent;
			this.scene = scene;
		}
	}
}
