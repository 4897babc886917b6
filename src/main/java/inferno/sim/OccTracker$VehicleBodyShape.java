/*
 * Polygon shape taken from a vehicle body and keyed by that body's identity, so two bodies with
 * the same geometry remain separate keys.
 */
package inferno.sim;

import inferno.data2.PolygonShape;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class OccTracker$VehicleBodyShape implements OccTracker$IPolyShape, Serializable {
  static final long serialVersionUID = 1L;

  public final VehicleBody body;

  public OccTracker$VehicleBodyShape(PolygonShape shape) {
    this.body = shape.vehicleBody;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof OccTracker$VehicleBodyShape)) {
      return false;
    }

    OccTracker$VehicleBodyShape other = (OccTracker$VehicleBodyShape)obj;
    return other.body == body;
  }

  @Override
  public int hashCode() {
    // Identity hash, consistent with the reference test in equals.
    return System.identityHashCode(body) ^ 0x7F9A83;
  }

  @Override
  public double getHeight() {
    return body.height;
  }

  @Override
  public Point3d[] getPoints() {
    // Returns the body's inner point array itself, not a copy.
    return body.innerPoints;
  }

}
