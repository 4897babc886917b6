/*
 * Per-agent change history; animInfo starts as a null value at time 0.
 */
package inferno.sim;

import java.io.Serializable;

public class OccTracker$ValueChanges implements Serializable {
  private static final long serialVersionUID = 1L;

  public OccTracker$ValueChange<OccTracker$TrackedAnimInfo> animInfo =
      new OccTracker$ValueChange<>(0, null);

}
