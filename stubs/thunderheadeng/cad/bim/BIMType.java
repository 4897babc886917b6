// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.bim;

/**
 * The kind of an object of a building model (after the IFC entity names), in a hierarchy: each kind
 * but the top ones has a parent kind.
 */
public enum BIMType
{
	UNKNOWN(null),
	Building(null),
	Space(null),
	Element(null),
	Door(Element),
	Slab(Element),
	Covering(Element),
	Stair(Element),
	StairFlight(Element),
	Ramp(Element),
	RampFlight(Element),
	TransportElement(Element),
	BuildingElementProxy(Element),
	FeatureElementSubtraction(Element);

	private final BIMType d_parent;

	BIMType(final BIMType parent)
	{
		d_parent = parent;
	}

	/** True when this is type or one of its sub-kinds. */
	public boolean isDescendentOf(final BIMType type)
	{
		for (BIMType t = this; t != null; t = t.d_parent)
			if (t == type)
				return true;
		return false;
	}

	/** True when type is this or one of its sub-kinds. */
	public boolean isAncestorOf(final BIMType type)
	{
		return type != null && type.isDescendentOf(this);
	}
}
