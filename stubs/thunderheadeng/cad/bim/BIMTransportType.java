// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.bim;

/** The kind of a transport element (after the IFC transport element types). */
public enum BIMTransportType
{
	UNKNOWN, ESCALATOR, MOVINGWALKWAY
}
