// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

/** A single point, curve or face. */
public interface IPrimitive extends IGeom
{
}
