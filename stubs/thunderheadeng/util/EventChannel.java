// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** The events recorded for the objects of one class during one notification. */
public class EventChannel<T> extends AEventRec<T> {
	/** The change key of a change given without keys. */
	public static final Object EVT_GENERAL = new Object() {
		@Override
		public String toString() {
			return "EVT_GENERAL";
		}
	};

	private final Class<T> d_type;

	public EventChannel(Class<T> type) {
		d_type = type;
	}

	/** The class of the objects in this channel. */
	public Class<T> getObjectType() {
		return d_type;
	}
}
