/*
 * Immutable, serializable pair of a rejected flag and a restriction mode, compared by value. The
 * apply methods return a copy with one field changed, or the same instance when nothing changes.
 */
package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * The info for whether or not agents will use some component.
 *
 */
public class OccProfile$CompRestrictions$CompRestrictionsInfo implements Serializable {

	static final long serialVersionUID = 1L;
	
	public final boolean rejected;
	public final OccProfile$CompRestrictions$Mode mode;


	public OccProfile$CompRestrictions$CompRestrictionsInfo(boolean rejected,
								OccProfile$CompRestrictions$Mode mode) {
		this.rejected = rejected;
		this.mode = mode;
	}

	/**
	 * Returns this when the flag already matches, otherwise a new instance that keeps the mode;
	 * the receiver is never modified.
	 */
	public OccProfile$CompRestrictions$CompRestrictionsInfo applyRejected(boolean newRejected) {
		if (newRejected == rejected) {
			return this;
		}

		return new OccProfile$CompRestrictions$CompRestrictionsInfo(newRejected, mode);
	}
	public OccProfile$CompRestrictions$CompRestrictionsInfo applyMode(OccProfile$CompRestrictions$Mode mode) {
		if (mode == this.mode) {
			return this;
		}

		// Here mode is the parameter, which hides the field, so the copy gets the new mode and the
		// current flag.
		return new OccProfile$CompRestrictions$CompRestrictionsInfo(rejected, mode);
	}

	public OccProfile$CompRestrictions$CompRestrictionsInfo() {
		this(true, OccProfile$CompRestrictions$Mode.ALL);
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OccProfile$CompRestrictions$CompRestrictionsInfo)) {
			return false;
		}

		return rejected == ((OccProfile$CompRestrictions$CompRestrictionsInfo) o).rejected &&
				mode == ((OccProfile$CompRestrictions$CompRestrictionsInfo) o).mode;
	}

	@Override
	public int hashCode() {
		// Consistent with equals. For example, ALL with rejected true hashes to ALL's hash plus 1.
		return mode.hashCode() + (rejected ? 1 : 0);
	}
}
