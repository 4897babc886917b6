// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.util.Collection;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;

/** Helpers for primitive props. */
public class PropsUtil {
	private PropsUtil() {
	}

	/** Adds to refs the materials the props of the primitives of node refer to (each once). */
	public static void getReferencedMaterials(IGeomNode node, IPropsSrc props, Collection<Object> refs) {
		int n = node.getNumPrims(IGeom.ALL);
		for (int i = 0, rem; i < n; i += rem) {
			IMaterial m = props.get(i).getMaterial();
			rem = Math.max(1, props.getUniformCount(i, n - i));
			if (m != null && !refs.contains(m)) refs.add(m);
		}
	}
}
