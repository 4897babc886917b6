/*
 * Holds one function so that the error analysis can keep it as a shared value. Callers apply
 * getErrors to a vehicle shape and a behavior to get the list of failing actions; an empty list
 * means the occupant fits for every elevator action.
 */
package merlin;

import java.util.List;
import java.util.function.BiFunction;

import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.util.Pair;

/**
 * Shared value of the error analysis: for an occupant's vehicle shape and behavior, the elevator
 * actions where the occupant fits in no elevator, each as (action number, minimum nominal load
 * needed).
 */
class FitInElevator {
    final BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors;

    FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors) {
        this.getErrors = getErrors;
    }
}
