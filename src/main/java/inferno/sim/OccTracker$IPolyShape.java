/*
 * Polygon tracker shape exposing a height and its outline points.
 */
package inferno.sim;

import javax.vecmath.Point3d;

public interface OccTracker$IPolyShape extends OccTracker$ITrackerShape {
  double getHeight();
  Point3d[] getPoints();
}
