/*
 * Polygon shape held by value: equal heights and element-wise equal point arrays make equal keys.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.vecmath.Point3d;

public class OccTracker$PolyShape implements OccTracker$IPolyShape, Serializable {
  static final long serialVersionUID = 1L;

  public final double height;
  /**
   * The array is stored and returned as given, without a copy; changing its points while this
   * object is a map key changes its hash.
   */
  public final Point3d[] points;

  public OccTracker$PolyShape(double height, Point3d[] points) {
    this.height = height;
    this.points = points;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof OccTracker$PolyShape)) {
      return false;
    }

    OccTracker$PolyShape other = (OccTracker$PolyShape)obj;
    return other.height == height && Arrays.equals(other.points, points);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode agrees with the element-wise Arrays.equals test above; the constant is XORed
    // in afterwards.
    return Objects.hash(height, Arrays.hashCode(points)) ^ 0x7F9A83;
  }

  @Override
  public double getHeight() {
    return height;
  }

  @Override
  public Point3d[] getPoints() {
    return points;
  }

}
