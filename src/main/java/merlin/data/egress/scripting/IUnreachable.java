package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * The result of a failed reachability check of a destination: creates the error to report.
 */
@FunctionalInterface
public interface IUnreachable {

	/**
	 * Returns the error to report for the given object, which is the object whose destination
	 * could not be reached (an action, agent or occupant source).
	 */
	SimError getError(IMerlinObj obj);
}
