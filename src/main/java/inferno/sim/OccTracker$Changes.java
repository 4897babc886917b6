/*
 * Collects what one beginUpdate call found: vehicle proxy ids dropped and created, each paired
 * with its agent, and shared tracked objects registered for the first time.
 */
package inferno.sim;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.Pair;

public class OccTracker$Changes {
  public final List<Pair<OccAgent, Integer>> removedVehicleProxies;
  public final List<Pair<OccAgent, Integer>> addedVehicleProxies;
  public final List<OccTracker$ITrackerObj> addedTrackedObjs;

  public OccTracker$Changes() {
    removedVehicleProxies = new ArrayList<>();
    addedVehicleProxies = new ArrayList<>();
    addedTrackedObjs = new ArrayList<>();
  }

  public boolean isEmpty() {
    return removedVehicleProxies.isEmpty() &&
        addedVehicleProxies.isEmpty() && addedTrackedObjs.isEmpty();
  }
}
