/*
 * Immutable pairing of a value with the time it was set.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Objects;

public class OccTracker$ValueChange<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public final double t;
  public final T value;

  public OccTracker$ValueChange(double t, T value) {
    this.t = t;
    this.value = value;
  }

  /**
   * Returns this when the value is unchanged, so t stays at the last real change: (5, A) updated
   * with (7, A) stays (5, A).
   */
  public OccTracker$ValueChange<T> update(double t, T value) {
    if (Objects.equals(this.value, value)) {
      return this;
    } else {
      return new OccTracker$ValueChange<>(t, value);
    }
  }

}
