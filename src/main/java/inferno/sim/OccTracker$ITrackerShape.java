/*
 * Marks shape wrappers; each one reports SHAPE unless it overrides getType.
 */
package inferno.sim;

public interface OccTracker$ITrackerShape extends OccTracker$ITrackerObj {
  @Override
  default OccTracker$TrackerType getType() { return OccTracker$TrackerType.SHAPE; }
}
