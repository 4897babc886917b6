/*
 * Kind of tracked object, as returned by each wrapper's getType.
 */
package inferno.sim;

public enum OccTracker$TrackerType {
  SHAPE, GROUP, BEHAVIOR, PROFILE, ANIM_INFO
}
