/*
 * Key for a rendered model: model name, placement offset and whether it is a human avatar, all
 * compared by value.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;

public class OccTracker$RealisticShape implements OccTracker$ITrackerShape, Serializable {
  static final long serialVersionUID = 1L;

  public final String model;
  public final Point3d offset;
  public final boolean isHuman;

  public OccTracker$RealisticShape(String model, Point3d offset, boolean isHuman) {
    this.model = model;
    this.offset = offset;
    this.isHuman = isHuman;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof OccTracker$RealisticShape)) {
      return false;
    }

    OccTracker$RealisticShape other = (OccTracker$RealisticShape)obj;
    // Point3d equality compares coordinates, so separate offset objects at the same place are
    // equal; the other shape's offset and model must not be null.
    return other.isHuman == isHuman &&
        other.offset.equals(offset) && other.model.equals(model);
  }

  @Override
  public int hashCode() {
    return Objects.hash(model, offset, isHuman) ^ 0x9A883;
  }

}
