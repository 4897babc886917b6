/*
 * A behavior action whose occupants go to the returned destination.
 */
package merlin.data.egress.scripting;

/**
 * A behavior action that sends occupants to a destination.
 */
public interface IDestinationAction extends IBehaviorAction {

	IDestination getDestination();
}
