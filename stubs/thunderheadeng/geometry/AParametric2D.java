// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

public abstract class AParametric2D
{
}
