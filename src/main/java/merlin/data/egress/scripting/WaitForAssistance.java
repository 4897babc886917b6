/*
 * A wait action that holds an occupant until assisted-evacuation teams arrive, kept in the TEAMS
 * set. An empty set means any team. The constructor also sets the inherited MODE to wait in place
 * with collisions. Teams are registered as weak dependency links, and takeDepSnapshot reports them
 * through PROP_TYPES. getTeamFilter turns the set into a predicate.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import common.data.WaitMode;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class WaitForAssistance extends AWaitAction implements IDirectDependent<MerlinData> {

	private static final long serialVersionUID = 1L;

	// ---------------------------------------------------------------------------
	public static final DisplayProp<Set<AssistedEvacTeam>> TEAMS = DisplayProps
			.<Set<AssistedEvacTeam>>buildGeneric("WaitForAssistance.TEAMS",
					Set.class,
					DisplayProps.emptySet(AssistedEvacTeam.class),
					intl("Assisting Teams"),
					intl("The teams that will assist the occupant."))
			.attrMarkScenarioSupported()
			// set toString
			.attrFormatValue(set -> MerlinUtil.formatNamedSet(set,
					intl("[any]")))
			.attrToProp();

	// ---------------------------------------------------------------------------
	public static final PropertyDefs<WaitForAssistance> PROP_TYPES = new PropertyDefs<>(
			WaitForAssistance.class,
			AWaitAction.PROP_TYPES,
			TEAMS);

	// ---------------------------------------------------------------------------
	// update prop types to use dependency links...
	static {
		// Declares each team in TEAMS as a weak dependency; the always-true predicate lets every
		// team in the set count.
		PROP_TYPES.registerDependency(TEAMS,
				Dependencies.newDependencyInSet(TEAMS,
						DLink.WEAK,
						AssistedEvacTeam.class,
						Predicates.alwaysTrue()));
	}

	public WaitForAssistance(Set<AssistedEvacTeam> teams) {
		set(TEAMS, teams);
		set(MODE, WaitMode.WAIT_IN_PLACE_COLLISIONS);
	}

	// ---------------------------------------------------------------------------
	public Predicate<AssistedEvacTeam> getTeamFilter() {
		Set<AssistedEvacTeam> teams = get(TEAMS);
		// An empty set accepts every team; otherwise only members are accepted, so with {A} team A
		// passes and team B does not.
		return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
	}

	// ---------------------------------------------------------------------------
	@Override
	public WaitForAssistance clone() {
		return (WaitForAssistance) super.clone();
	}

	@Override
	public WaitForAssistance getRestoreObj() {
		return (WaitForAssistance) super.getRestoreObj();
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public String getName() {
		Set<AssistedEvacTeam> teams = get(TEAMS);
		// The name depends on the count: one team shows its name, zero shows any team, and two or
		// more show the plain label.
		if (teams.size() == 1) {
			return String.format(intl("Wait for assistance <%s>"),
					teams.iterator().next().getName());
		} else if (teams.isEmpty()) {
			return intl("Wait for assistance <any team>");
		} else {
			return intl("Wait for assistance");
		}
	}

	@Override
	public void setName(String newName) {
		// ignore
	}

	// ---------------------------------------------------------------------------
	@Override
	public PropertyDefs<WaitForAssistance> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	public void takeDepSnapshot(DepList<MerlinData> list) {
		// Delegates to PROP_TYPES, which walks the registered TEAMS dependency for this instance.
		PROP_TYPES.takeDepSnapshot(this, list);
	}
}
