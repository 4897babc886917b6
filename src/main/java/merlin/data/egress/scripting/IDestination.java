package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * Where a behavior action sends occupants; used to check before a simulation that every
 * destination can be reached from where occupants are.
 */
public interface IDestination {

	/**
	 * Returns null if this destination can be reached from the given component, otherwise the
	 * description of what can't be reached.
	 */
	IUnreachable getUnreachable(IEgressComp fromComp);

	/**
	 * Returns the components from which occupants leave this destination, i.e. the start of the
	 * path to the next destination.
	 *
	 * @throws Exception if the destination has no fixed components (e.g. it depends on other occupants)
	 */
	Collection<? extends IEgressComp> getExitComponents() throws Exception;
}
