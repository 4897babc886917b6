/*
 * Shared object wrapper exposing a name and up to getMaxNumColors colors.
 */
package inferno.sim;

public interface OccTracker$ITrackerSharedObj extends OccTracker$ITrackerObj {
  String getName();
  int getMaxNumColors();
  Object getColor(int i);
}
