/*
 * Implements a set chooser for occupiable rooms, drawn from the document's floors. Elevator rooms
 * are filtered out before the caller's filter is applied. Setter and getter aliases read and write
 * the chosen set through `SetChooser`.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Predicates;

public class RoomChooser extends SetChooser<IEgressOccupiable> {

	private static final long serialVersionUID = 1L;

	public RoomChooser(MerlinData data) {
		this(data, Predicates.alwaysTrue(), false);
	}
	
	public RoomChooser(MerlinData data, final Predicate<? super IEgressOccupiable> filter, final boolean showHierarchy) {
		// The flags value is 1, with 4 ORed in (giving 5) when `showHierarchy` is set.
		super(data, intl("Rooms"), intl("none"), 
			  1 | (showHierarchy ? 4 : 0), 
			  data.floors, IEgressOccupiable.class,
			  new Predicate<IEgressOccupiable>() {
				@Override
				public boolean test(IEgressOccupiable t) {
					// Because `&&` short-circuits, the caller's filter is never called for
					// elevator rooms.
					return !( (t instanceof ElevatorRoom)  ) && filter.test(t);
				}
			  });
	}

	@Override
	public void setFilter(Predicate<? super IEgressOccupiable> filter) {
		// This passes the predicate straight to `SetChooser`. The elevator-room exclusion built in
		// the constructor is not added to it here.
		super.setFilter(filter);
	}
	
	public void setRooms(Set<IEgressOccupiable> rooms) {
		setObjs(rooms);
	}
	
	public Set<IEgressOccupiable> getRooms() {
		return getObjs();
	}
}
