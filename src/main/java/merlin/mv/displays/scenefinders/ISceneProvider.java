package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Picks the scene an object is shown in, using a filter per possible scene */
public interface ISceneProvider<MerlinT>
{
	public abstract Collection<? extends ModelScene> getPossibleScenes();

	public abstract Predicate<MerlinT> getFilter(ModelScene s);

	/**
	 * Scenes are tried in getPossibleScenes order, and the first whose filter accepts wins. If
	 * none accepts, null is returned, or the assert fails when assertions are enabled.
	 */
	public default ModelScene getScene(MerlinT obj)
	{
		for (ModelScene s : getPossibleScenes())
			if (getFilter(s).test(obj))
				return s;

		assert false;
		return null;
	}
}
