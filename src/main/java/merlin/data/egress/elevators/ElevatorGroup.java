/*
 * Holds elevators as the members of one call set. It accepts only elevators, and newGroup returns
 * null, so no subgroup is made inside it.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

/**
 * A group of elevators that answer calls together (a call set).
 */
public class ElevatorGroup extends GeomComposite<Elevator> {
	private static final long serialVersionUID = 1L;

	/** Accepts elevators only. */
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Elevator.class);

	public ElevatorGroup() { this(Intl.intl("Elevator Group")); }
	public ElevatorGroup(String nm) { super(nm); }

	@Override public Predicate<ICompElement> getFilter() { return s_filter; }

	/** Elevator groups don't nest. */
	@Override public Composite<?> newGroup(String name) {
		return null;
	}

	@Override
	public Object getProperty(Object prop) {
		// The name property is answered from the group's own name; any other key goes to the
		// superclass.
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}

	@Override
	public String getNewGroupName() { return Intl.intl("Elevator Group"); }
}
