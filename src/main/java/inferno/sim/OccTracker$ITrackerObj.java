package inferno.sim;

import java.io.Serializable;

/*
 * Wrappers around the major shared occupant objects, allowing hashing and change tracking
 */
public interface OccTracker$ITrackerObj extends Serializable {
  /**
   * Each implementation reports one fixed type.
   */
  OccTracker$TrackerType getType();
}
