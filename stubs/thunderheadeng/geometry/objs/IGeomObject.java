// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

/** Any geometry object (the root of the geometry types). */
public interface IGeomObject extends Serializable
{
}
