/*
 * Cylinder tracker shape compared by radius and height, so occupants with equal cylinder
 * dimensions map to one tracker id.
 */
package inferno.sim;

import inferno.data2.CylinderShape;

import java.io.Serializable;
import java.util.Objects;

public class OccTracker$CylShape implements OccTracker$ITrackerShape, Serializable {
  static final long serialVersionUID = 1L;

  public final double radius;
  public final double height;

  /**
   * Copies the two numbers, so later changes to the cylinder do not alter this key.
   */
  public OccTracker$CylShape(CylinderShape shape) {
    this.radius = shape.getOccRadius();
    this.height = shape.getHeight();
  }

  public OccTracker$CylShape(double radius, double height) {
    this.radius = radius;
    this.height = height;
  }

  @Override
  public int hashCode() {
    return Objects.hash(radius, height);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof OccTracker$CylShape)) {
      return false;
    } else {
      OccTracker$CylShape other = (OccTracker$CylShape)obj;
      // Exact double comparison with no tolerance.
      return other.radius == radius && other.height == height;
    }
  }

}
