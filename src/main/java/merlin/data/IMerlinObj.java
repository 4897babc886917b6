/*
 * Base contract for objects in a composite hierarchy bound to a MerlinData domain. Parent lookup
 * goes through the domain's hierarchy, and openPause wraps the domain's event pause in a closeable
 * that releases it at most once.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;

/**
 * Base root for composite data structures in the Merlin framework.
 */
public interface IMerlinObj extends Serializable, Cloneable, IDomainObject<MerlinData> {

	boolean isComposite();

	Collection<? extends IMerlinObj> getChildren();

	void setDomain(MerlinData domain, IMerlinObj parent);

	/** get external parent */
	default Object getParent() {
		MerlinData t = getDomain();
		// With no domain set yet, the parent is null.
		return t != null ? t.hierarchy.getParent(this) : null;
	}

	Object clone();

	default boolean isPlaceholder() {
		return false;
	}

	default long getResultsId() {
		return -1;
	}

	@Override
	boolean equals(Object o);

	@Override
	int hashCode();

	default EventPause openPause() {
		return openPause(true);
	}

	default EventPause openPause(boolean undo) {
		MerlinData t = getDomain();
		// With no domain, the returned pause holds null, so closing it does nothing.
		return t != null ? new EventPause(t.getEvents().openPause(undo)) : new EventPause(null);
	}

	public class EventPause implements AutoCloseable {

		private Events.EventPause d_pause;

		EventPause(Events.EventPause pause) {
			this.d_pause = pause;
		}

		@Override
		public void close() {
			if (d_pause != null) {
				Events.EventPause p = d_pause;
				// The field is cleared before closing so that a second close is a no-op.
				d_pause = null;
				p.close();
			}
		}

	}

}
