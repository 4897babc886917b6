/*
 * Defines a scripting action that sends an occupant to a set of elevators, with an optional floor
 * to ride to. The elevator set and the floor are display properties with weak dependencies. They
 * are changed through setProperty or the setters, each of which fires a change event.
 * getDestination builds a Destination that expands an empty set to every elevator in the domain
 * and splits each elevator room's doors by target floor. Reachability is tested against the
 * connector doors, and one elevator room per enabled elevator is reported as an exit component.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Internal class used to get person down a list of elevators.
 */
public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestinationAction,
		IDirectDependent<MerlinData> {
	static final long serialVersionUID = -7706651152609813492L;

	/**
	 * Defaults to an empty set, which is displayed with the any label.
	 */
	public static final DisplayProp<Set<Elevator>> PROP_ELEVATORS = DisplayProps
			.buildGeneric(
					"GotoElevators.ELEVATORS", 
					Set.class, 
					DisplayProps.emptySet(Elevator.class), 
					Intl.intl("Elevators"),
					"")
			.attrMarkScenarioSupported()
			.attrFormatValue((Set<Elevator> v) -> MerlinUtil.formatNamedSet(v, Intl.intl("[any]")))
			.attrToProp();
	
	/**
	 * Defaults to null, which is displayed as the discharge floor label.
	 */
	public static final DisplayProp<Floor> PROP_FLOOR = DisplayProps
			.build("GotoOccTarget." + "PROP_FLOOR", 
					Floor.class, null, Intl.intl("Target Floor"), 
					"")
			.attrMarkScenarioSupported()
			.attrFormatValue((Floor f) -> f == null ? Intl.intl("Discharge Floor") :
				f.getName())
			.attrToProp();

	public static final PropertyDefs<GotoElevators> PROP_TYPES = new PropertyDefs<>(GotoElevators.class,
			List.of(), NAME, PROP_ELEVATORS, PROP_FLOOR);

	static {
		// Registers weak dependencies on each elevator in the set and on the chosen floor; the
		// always-true predicates accept every candidate.
		PROP_TYPES.registerDependency(
				PROP_ELEVATORS, 
				Dependencies.newDependencyInSet(
						PROP_ELEVATORS, 
						DLink.WEAK,
						Elevator.class,
						Predicates.alwaysTrue()));
		PROP_TYPES.registerDependency(
				PROP_FLOOR, 
				Dependencies.newDependencyAsValue(
						PROP_FLOOR, 
						DLink.WEAK,
						Floor.class, 
						Predicates.alwaysTrue()));
	}
	
	/**
	 * The elevators to use; an empty collection means any elevator.
	 */
	Collection<Elevator> d_elevators;
	
	/**
	 * Floor to ride to; null means each elevator's own discharge floor, as getExitComponents
	 * shows.
	 */
	Floor d_targetDischarge;

	
	public GotoElevators(Set<Elevator> nodes) {
		this(nodes, null);
	}
	
	public GotoElevators(Set<Elevator> nodes, Floor dischargeFloor) {
		// Keeps the given set by reference and sets no explicit name, so getName builds one.
		super(null);
		d_elevators = nodes;
		d_targetDischarge = dischargeFloor;
	}
	
	/**
	 * Rebuilds a List or IdentityHashSet read from a stream as a LinkedIdentityHashSet, which
	 * keeps the Set casts in getElevators, restoreFrom and Destination from failing on lists.
	 */
	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
		// Read in any hidden serialization magic
		s.defaultReadObject();
		// older files may hold the elevators in a list or an unordered set
		if (d_elevators instanceof List<?> || d_elevators instanceof IdentityHashSet<?>)
			d_elevators = new LinkedIdentityHashSet<>(d_elevators);
	}	
	
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoElevators e)) return;

		// Each of the setters below fires a change event, so they are applied between pauseUpdates
		// and resumeUpdates.
		pauseUpdates();

		setElevators((Set<Elevator>) e.d_elevators);
		setTargetDischarge(e.d_targetDischarge);
		
		setName(e.getSetName());

		resumeUpdates();
	}

	@Override
	public boolean mustBeLast() { return false; }

	@Override
	public boolean isTerminal() { return false; }

	@Override
	public boolean isImmediate() { return false; }
	
	public void setElevators(Set<Elevator> target) {
		d_elevators = target;
		changedEvt();
	}
	
	public void setTargetDischarge(Floor target) {
		d_targetDischarge = target;
		changedEvt();
	}

	/**
	 * Returns a read-only view of the stored collection; the cast requires the field to hold a
	 * Set.
	 */
	public Set<Elevator> getElevators() { return Collections.unmodifiableSet((Set<Elevator>) d_elevators); }
	
	public Floor getTargetDischarge() { return d_targetDischarge; }

	@Override
	public String getName() {
		String r = super.getName();
		// Without an explicit name, one elevator gives "Goto <name>", an empty set gives the
		// any-elevator text, and two or more give a generic label.
		if (r == null) {
			if (d_elevators.size() == 1)
				r = String.format(Intl.intl("Goto %s"), d_elevators.iterator().next().getName());
			else if (d_elevators.isEmpty())
				r = Intl.intl("Goto Any Elevator");
			else
				r = String.format(Intl.intl("Goto Elevators"));
		}
		return r;
	}
	
	/**
	 * Gets the set name, which may not be the same as the displayed name,
	 * but is used when determining whether two elements are equal.
	 */
	@Override
	public String getSetName() { return super.getName(); }
	
	@Override
	public PropertyDefs<GotoElevators> getAllLocalProperties() { return PROP_TYPES; }

	@Override
	public Set<Object> getPropTypes(int category) { return PROP_TYPES.props(); }

	@Override
	public Object getProperty(Object key) {
		if (key == NAME)
			return getName();
		else if (key == PROP_ELEVATORS)
			return getElevators();
		else if (key == PROP_FLOOR)
			return getTargetDischarge();
		else
			return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value) {
		if (key == NAME)
			setName((String) value);
		else if (key == PROP_ELEVATORS) 
			setElevators((Set<Elevator>) value);
		else if (key == PROP_FLOOR)
			setTargetDischarge((Floor) value);
	}

	@Override
	public IDestination getDestination() { return new Destination(this); }

	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);	
	}
	
	
	/**
	 * The hash depends on order: elevators A then B give 31*(31*7+h(A))+h(B), where h is
	 * theUtil.hashCode.
	 */
	private int surrogateHashCode() { 
		int hash = 7;
		for (Elevator el : getElevators())
			hash = (31 * hash) + theUtil.hashCode(el);
		return hash;
	}
	
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		else if (o == null || (getClass() != o.getClass()))
			return false;
		
		GotoElevators other = (GotoElevators) o;
		Set<Elevator> otherE = other.getElevators();
		return Objects.equals(getSetName(), other.getSetName())
				&& theUtil.surrogateSetsEqual(d_elevators, otherE)
				&& theUtil.equal(d_targetDischarge, other.d_targetDischarge);
	}

	/**
	 * Destination made of the doors of the chosen elevators, or of all
	 * elevators when none are chosen.
	 */
	public static class Destination implements IDestination {

		/**
		 * Doors of elevator rooms off the target floor, which getUnreachable tests reachability
		 * against.
		 */
		private final Set<IEgressConnector> d_connectors;
		/**
		 * Doors of each elevator room mapped to the target floor.
		 */
		private final Set<IEgressConnector> d_dischargeDoors;
		
		final GotoElevators owner;
		
		public Destination(GotoElevators autoGen) {
			owner = autoGen;
			// An empty elevator set is expanded to every Elevator returned by getDeepMembers on
			// the domain's elevators.
			Collection<Elevator> elevators = autoGen.d_elevators.isEmpty() ? 
					(Collection<Elevator>) ((MerlinData) autoGen.getDomain()).elevators.getDeepMembers(Elevator.class) :
						autoGen.d_elevators;
			
			Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>();
			Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>();
			for (Elevator e : elevators)
				for (ElevatorRoom r : e.getDeepMembers(ElevatorRoom.class)) {
					// With elevators {A} and target floor F, the doors of A's room mapped to F go
					// to dischargeDoors, and the doors of A's rooms on other floors go to
					// connectors.
					if (r == e.getFloorLevelMap().get(autoGen.d_targetDischarge))
						dischargeDoors.addAll(r.getDoors());
					else
						connectors.addAll(r.getDoors());
				}
			
			d_connectors = connectors;
			d_dischargeDoors = dischargeDoors;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Compares the owner's current elevators and floor, not the door sets gathered at
			// construction.
			return obj == this || obj instanceof Destination && 
					((Destination) obj).getElevators().equals(owner.d_elevators) &&
					Objects.equals(((Destination) obj).owner.d_targetDischarge, owner.d_targetDischarge);
		}

		@Override
		public int hashCode() {
			// Reads the owner's live fields, so the hash can change if the owner's elevators or
			// floor are replaced after this destination is built.
			return 0x00faee8f ^ owner.d_elevators.hashCode() ^ Objects.hashCode(owner.d_targetDischarge);
		}

		protected Set<Elevator> getElevators() { return (Set<Elevator>) owner.d_elevators; }


		@Override
		public IUnreachable getUnreachable(IEgressComp startAt) {		
			// Returns null when MerlinUtil.isConnected finds startAt connected to the connector
			// doors; otherwise it returns a critical error naming the object.
			if (MerlinUtil.isConnected(startAt, d_connectors))
				return null;
			else {
			
				return new IUnreachable() {
					
					@Override
					public SimError getError(IMerlinObj obj) {
						String name = MerlinUtil.getName(obj);
						return new SimError(Level.CRITICAL, 
								String.format(Intl.intl("\"%s\" cannot reach the next elevator."), name), 
								String.format(Intl.intl("Move \"%s\" or change the next destination."), name),
								obj);
					}
				};
			}
		}

		
		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			// Uses the same empty-means-all expansion as the constructor, but recomputes it on
			// every call.
			Collection<Elevator> elevators = owner.d_elevators.isEmpty() ? 
					(Collection<Elevator>) ((MerlinData) owner.getDomain()).elevators.getDeepMembers(Elevator.class) :
						owner.d_elevators;
			List<IEgressComp> components = new ArrayList<>(elevators.size());
			for (Elevator elevator : elevators) {
				// Skips an elevator only when ENABLED is a Boolean false; a missing or non-Boolean
				// value counts as enabled.
				if (elevator.getProperty(MerlinData.ENABLED) instanceof Boolean
					&& (boolean) elevator.getProperty(MerlinData.ENABLED) == false)
					continue;
				
				// Takes the room on the elevator's discharge floor, which is replaced by the
				// target floor's room when a target floor is set.
				ElevatorRoom e = elevator.getFloorLevelMap().get(elevator.getDischargeFloor());
				if (owner.d_targetDischarge != null)
					e = elevator.getFloorLevelMap().get(owner.d_targetDischarge);
				components.add(e);
			}
			
			return components;
		}
	}
}
