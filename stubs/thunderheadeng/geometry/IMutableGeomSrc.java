// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object whose geometry can be read and replaced (by editing tools). */
public interface IMutableGeomSrc
{
	IGeomNode getGeom();

	void setGeom(IGeomNode node);
}
