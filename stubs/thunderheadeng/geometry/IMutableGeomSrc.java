// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

public interface IMutableGeomSrc
{
}
