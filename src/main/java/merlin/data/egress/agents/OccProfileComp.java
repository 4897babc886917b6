package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

/** A composite of occupant profiles. */
public class OccProfileComp extends Composite<OccProfile> {
	private static final long serialVersionUID = 1L;

	/**
	 * Groups accept profiles and nested profile groups.
	 */
	private static final Predicate<ICompElement> s_filter =
			new TypeFilter<>(OccProfile.class, OccProfileComp.class);

	public OccProfileComp() { this(Intl.intl("Profiles")); }
	public OccProfileComp(String nm) { super(nm); }
	@Override public Predicate<ICompElement> getFilter() { return s_filter; }
	@Override public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	@Override
	public Object getProperty(Object prop) {
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}

	@Override
	public String getNewGroupName() { return Intl.intl("Profile Group"); }
}
