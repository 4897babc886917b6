/*
 * Lists the component categories whose use an occupant profile can restrict. Each category is
 * bound to a component class, an optional predicate that narrows that class, UI labels, the modes
 * it offers, and a getter/setter pair for its info field on an OccProfile$CompRestrictions. Code
 * holding a category can read or replace that category's info through get and set without naming
 * the field. STAIR and ESCALATOR share EgressStair, and RAMP and MOVING_WALKWAY share
 * EgressCorridor, so for those pairs only the filter tells them apart.
 */
package merlin.data.egress.agents;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

/**
 * The possible types that can be restricted.
 *
 */
public enum OccProfile$CompRestrictions$Type {
	/**
	 * Constants given only a class, such as DOOR, ROOM and ELEVATOR, go through the second
	 * constructor.
	 */
	DOOR(EgressDoor.class, Intl.intl("Use Doors:"), Intl.intl("Restricted Doors"), cr -> cr.doorInfo, (cr, ci) -> cr.doorInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST),
	ROOM(EgressRoom.class, Intl.intl("Use Rooms:"), Intl.intl("Restricted Rooms"), cr -> cr.roomInfo, (cr, ci) -> cr.roomInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST),
	STAIR(EgressStair.class, OccProfile$CompRestrictions.isStair, Intl.intl("Use Stairs:"), Intl.intl("Restricted Stairs"), cr -> cr.stairInfo, (cr, ci) -> cr.stairInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST),
	/**
	 * Only ESCALATOR offers UP_ONLY and DOWN_ONLY, and only ELEVATOR offers FROM_BEHAVIOR.
	 */
	ESCALATOR(EgressStair.class, OccProfile$CompRestrictions.isEscalator, Intl.intl("Use Escalators:"), Intl.intl("Restricted Escalators"), cr -> cr.escalatorInfo, (cr, ci) -> cr.escalatorInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE,OccProfile$CompRestrictions$Mode.UP_ONLY, OccProfile$CompRestrictions$Mode.DOWN_ONLY, OccProfile$CompRestrictions$Mode.FROM_LIST),
	RAMP(EgressCorridor.class, OccProfile$CompRestrictions.isWalkway, Intl.intl("Use Ramps:"), Intl.intl("Restricted Ramps"),cr -> cr.rampInfo, (cr, ci) -> cr.rampInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST),
	MOVING_WALKWAY(EgressCorridor.class, OccProfile$CompRestrictions.isMovingWalkway, Intl.intl("Use Moving Walkways:"), Intl.intl("Restricted Moving Walkways"),cr -> cr.movingWalkwayInfo, (cr, ci) -> cr.movingWalkwayInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST),
	ELEVATOR(Elevator.class, Intl.intl("Use Elevators:"), Intl.intl("Restricted Elevators"), cr -> cr.elevatorInfo, (cr, ci) -> cr.elevatorInfo = ci,
			OccProfile$CompRestrictions$Mode.ALL, OccProfile$CompRestrictions$Mode.NONE, OccProfile$CompRestrictions$Mode.FROM_LIST, OccProfile$CompRestrictions$Mode.FROM_BEHAVIOR);

	public final Class<? extends IMerlinObj> clazz; //The component class this type applies to
	/**
	 * A raw type, so it can hold each constant's filter whatever class that filter tests. Pass it
	 * only instances of clazz.
	 */
	public final Predicate filter; //The predicate that classes must meet to be relevant.
	public final String lbl; //The label to use in the UI
	public final String chooserLbl; //The label to use in choosers
	public final Set<OccProfile$CompRestrictions$Mode> modes; //The possible modes allowed for this component

	/**
	 * These accessors reach the matching info field of OccProfile$CompRestrictions. For example,
	 * STAIR.get reads stairInfo and STAIR.set assigns it.
	 */
	final Function<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> get;
	final BiConsumer<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> set;

	<T extends IMerlinObj> OccProfile$CompRestrictions$Type(Class<T> clazz, Predicate<? super T> filter,
			String lbl, String chooserLbl,
								Function<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> get,
								BiConsumer<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> set,
								OccProfile$CompRestrictions$Mode... modes) {
		this.clazz = clazz;
		this.filter = filter;
		this.get = get;
		this.set = set;
		this.lbl = lbl;
		this.chooserLbl = chooserLbl;
		// Modes are put into a set built from the varargs array, so a repeated mode would collapse
		// into one entry.
		this.modes = Sets.fromArrayLHS(modes);
	}

	<T extends IMerlinObj> OccProfile$CompRestrictions$Type(Class<T> clazz,
								String lbl, String chooserLbl,
								Function<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> get,
								BiConsumer<OccProfile$CompRestrictions, OccProfile$CompRestrictions$CompRestrictionsInfo> set,
								OccProfile$CompRestrictions$Mode... modes) {
		// The filter-less form passes an always-true predicate, so clazz alone decides whether a
		// component is relevant.
		this(clazz, Predicates.alwaysTrue(), lbl, chooserLbl, get, set, modes);
	}
}
