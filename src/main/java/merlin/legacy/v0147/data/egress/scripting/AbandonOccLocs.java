package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.AbandonOccTargets;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Legacy form of {@code AbandonOccTargets}, kept for deserialization.
 */
public class AbandonOccLocs extends AMerlinObj
{
private static final long serialVersionUID = 1L;

public static final IPropertySet.Prop<Which> WHICH = new IPropertySet.Prop<>(
		0xb328ae2f, Which.ALL);
public static enum Which {MOST_RECENT, ALL};

private PropertySet d_props;

// replace with a new AbandonOccTargets, carrying over the WHICH choice by name
private Object readResolve() throws ObjectStreamException
{
	AbandonOccTargets s = new AbandonOccTargets();
	// The value is mapped by constant name. If AbandonOccTargets.Which lacks a name, valueOf
	// throws IllegalArgumentException.
	s.set(AbandonOccTargets.WHICH, AbandonOccTargets.Which.valueOf(d_props.get(WHICH).name()));
	return s;
}
}
