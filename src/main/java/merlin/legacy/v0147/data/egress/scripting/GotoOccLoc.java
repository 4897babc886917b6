package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Legacy form of {@code GotoOccTarget}, kept for deserialization.
 */
public class GotoOccLoc extends NamedMerlinObj
{
static final long serialVersionUID = 1L;

public static enum Choice {RANDOM, NEAREST};

public static final IPropertySet.Prop<Choice> PROP_CHOICE = 
	new IPropertySet.Prop<>("GotoOccLoc.CHOICE", Choice.RANDOM);

private PropertySet d_props = new PropertySet();

// replace with a new GotoOccTarget, carrying over the filter, targets and distance choice
private Object readResolve() throws ObjectStreamException
{
	// The filter and targets are read with the new class's own prop keys, so the stored data must
	// use those same keys.
	GotoOccTarget g = new GotoOccTarget(
			(Predicate)d_props.get(GotoOccTarget.PROP_FILTER),
			(Set)d_props.get(GotoOccTarget.PROP_TARGETS)
	);
	g.setName(getSetName());
	// The value is mapped by constant name, so RANDOM and NEAREST must both exist in DistancePref.
	g.set(GotoOccTarget.PROP_DIST_PREF, GotoOccTarget.DistancePref.valueOf(d_props.get(PROP_CHOICE).name()));
	return g;
}

}
