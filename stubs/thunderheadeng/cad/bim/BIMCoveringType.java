// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.bim;

/** The kind of a covering (after the IFC covering types). */
public enum BIMCoveringType
{
	UNKNOWN, FLOORING
}
