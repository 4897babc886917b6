/*
 * Gathers every object referenced by each geometry and its display props into one identity-based
 * set, so an object shared by several geometries is counted once, then appends the Material
 * entries to the caller's collection.
 */
package merlin.actions.importgeom;

import java.util.Collection;

import merlin.data.ImportedGeom;
import merlin.data.material.Material;

import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class ImportUtil
{
	public static void getUsedMaterials(final Collection<? extends ImportedGeom> geoms,
										final Collection<Material> materials)
	{
		final LinkedIdentityHashSet<Object> refs = new LinkedIdentityHashSet<>();
		for (final ImportedGeom geom : geoms)
		{
			PropsUtil.getReferencedMaterials(geom.getGeom(),
												geom.getDisplayProps(),
												refs);
		}
		materials.addAll(theUtil.filter(refs, Material.class));
	}

}
