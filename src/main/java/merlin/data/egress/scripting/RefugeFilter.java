/*
 * Room filter that accepts a room only when its occupant tags contain the name of the predefined
 * SAFE tag, and marks that target as terminal. A single shared instance is used; deserialization
 * resolves back to it, and combining it with itself through and or or returns it unchanged instead
 * of building a compound predicate.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.APredicate;

/**
 * Accepts only refuge rooms.
 */
public class RefugeFilter extends APredicate<IEgressOccupiable> implements Serializable, GotoRooms.IFilter {
	private static final long serialVersionUID = 1L;
	
	public static final RefugeFilter INSTANCE = new RefugeFilter();
	
	/**
	 * Private, so INSTANCE is the only instance created in code.
	 */
	private RefugeFilter() {}
	
	@Override
	public String getName() {
		return intl("Refuge");
	}
	
	@Override
	public boolean isTerminal() {
		return true;
	}
	
	@Override
	public boolean test(IEgressOccupiable room) {
		// Matches on the tag's name string; a null room throws.
		return room.getOccTags().contains(PredefTags.SAFE.name);
	}
	
	
	private Object readResolve() throws ObjectStreamException {
		// Replaces each deserialized copy with INSTANCE, so identity checks against INSTANCE keep
		// holding.
		return INSTANCE;
	}
	
	
	@Override
	public Predicate<IEgressOccupiable> and(Predicate<? super IEgressOccupiable> other) {
		// The filter combined with itself equals the filter, so no wrapper is built in either
		// case.
		if (other instanceof RefugeFilter)
			return this;
		else
			return super.and(other);
	}
	
	@Override
	public Predicate<IEgressOccupiable> or(Predicate<? super IEgressOccupiable> other) {
		if (other instanceof RefugeFilter)
			return this;
		else
			return super.or(other);
	}
	
	@Override
	public String toString() {
		return intl("Target rooms must be refuge rooms.");
	}
	
	
}
