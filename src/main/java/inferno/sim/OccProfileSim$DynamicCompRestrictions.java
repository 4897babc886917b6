/*
 * Keeps temporary per-elevator floor restrictions that can be added and cleared during a run, and
 * exposes them as a door filter. While nothing is stored, the filter passes every door.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

public class OccProfileSim$DynamicCompRestrictions implements Serializable {

    static final long serialVersionUID = 1L;

    private Map<Elevator, Set<ANode>> tempElevatorRestrictions;

    public void addTempElevatorRestrictions(Map<Elevator, Set<ANode>> map) {
        if (map == null) {
            return;
        }
        // The first call copies the map itself but not its node sets. Later calls keep the
        // existing entry for an elevator already present, so the earliest restriction wins.
        if (tempElevatorRestrictions == null) {
            tempElevatorRestrictions = new LinkedHashMap<>(map);
        } else {
            for (Elevator elevator : map.keySet()) {
                tempElevatorRestrictions.putIfAbsent(elevator, map.get(elevator));
            }
        }
    }

    public void clearTempElevatorRestrictions() {
        this.tempElevatorRestrictions = null;
    }

    public Predicate<WingedEdge> getRestrictedDoorsFilter() {
        return (tempElevatorRestrictions != null)
                ? EdgeFilters.restrictElevatorUseToFloor(tempElevatorRestrictions)
                : Predicates.alwaysTrue();
    }
}
