/*
 * The root of the elevator tree accepts elevators and elevator groups, creates an ElevatorGroup
 * for each new subgroup, and owns the generator of names for new elevators. The generator is
 * created lazily and restarted by reset, so numbering starts over once the tree is reset.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.NamedMerlinObj;
import merlin.data.SequentialNameGen;

import thunderheadeng.util.TypeFilter;

/**
 * Root of the elevators of a model: holds elevators and elevator groups, and names new elevators.
 */
public class ElevatorRoot extends GeomComposite<ICompElement> {
	private static final long serialVersionUID = 1L;

	/** Accepts elevators and groups of elevators. */
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Elevator.class, ElevatorGroup.class);

	private INameGenerator d_nameGen;

	public ElevatorRoot() { this(Intl.intl("Elevators")); }
	public ElevatorRoot(String nm) { super(nm); }

	/** Returns the generator of the names of new elevators. */
	public INameGenerator getNameGen() {
		// missing in models saved before it existed
		if (d_nameGen == null) d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
		return d_nameGen;
	}

	@Override
	public void reset() {
		super.reset();
		// Going through getNameGen means a root loaded without a generator gets one before it is
		// reset.
		getNameGen().reset();
	}

	@Override public Predicate<ICompElement> getFilter() { return s_filter; }

	/** Groups below the root are elevator groups. */
	@Override public Composite<?> newGroup(String name) {
		// ElevatorGroup returns null from newGroup, but the root always returns a new group.
		return new ElevatorGroup(name);
	}

	@Override
	public Object getProperty(Object prop) {
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}

	@Override
	public String getNewGroupName() { return Intl.intl("Elevator Group"); }
}
