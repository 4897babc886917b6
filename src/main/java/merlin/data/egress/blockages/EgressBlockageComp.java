/*
 * Groups obstacles into a tree of named groups. Each group accepts obstacles and further obstacle
 * groups, and newGroup creates subgroups of this same class with the given name.
 */
package merlin.data.egress.blockages;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

/** A composite of obstacles (blockages). */
public class EgressBlockageComp extends GeomComposite<EgressBlockage> {
	private static final long serialVersionUID = 1L;

	/**
	 * Groups accept obstacles and nested obstacle groups.
	 */
	private static final Predicate<ICompElement> s_filter =
			new TypeFilter<>(EgressBlockage.class, EgressBlockageComp.class);

	public EgressBlockageComp() { this(Intl.intl("Obstacles")); }
	public EgressBlockageComp(String nm) { super(nm); }
	/**
	 * All groups share one static filter instance.
	 */
	@Override public Predicate<ICompElement> getFilter() { return s_filter; }
	@Override public Composite<?> newGroup(String name) {
		return new EgressBlockageComp(name);
	}

	@Override
	public Object getProperty(Object prop) {
		// The name property is answered from the group's own name; any other key goes to the
		// superclass.
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}

	@Override
	public String getNewGroupName() { return Intl.intl("Obstacle Group"); }
}
