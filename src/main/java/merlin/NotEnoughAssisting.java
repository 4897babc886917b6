/*
 * Holds a single unchanging function field and adds no logic of its own; callers apply it to a
 * vehicle shape and behavior to get the list of shortfall pairs.
 */
package merlin;

import java.util.List;
import java.util.function.BiFunction;

import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.Behavior;

/**
 * Shared value of the error analysis: for an occupant's vehicle shape and behavior, the wait
 * actions that might not get enough assistants, each as {action index, number of assistants
 * missing}.
 */
class NotEnoughAssisting {
    final BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded;

    NotEnoughAssisting(BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded) {
        this.getOccHelpersNeeded = getOccHelpersNeeded;
    }
}
