/*
 * Animation key pairing a movement state with a tag set, used both as a tracked object and as the
 * value in change histories.
 */
package inferno.sim;

import java.util.Objects;
import java.util.Set;

public class OccTracker$TrackedAnimInfo implements OccTracker$ITrackerObj {
  private static final long serialVersionUID = 1L;

  public final OccTracker$AnimState state;
  public final Set<String> tags;

  public OccTracker$TrackedAnimInfo(OccTracker$AnimState state, Set<String> tags) {
    this.state = state;
    this.tags = tags;
  }

  @Override
  public int hashCode() {
    return Objects.hash(state, tags);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }

    OccTracker$TrackedAnimInfo kc = (OccTracker$TrackedAnimInfo)obj;
    return kc.state == state && kc.tags.equals(tags);
  }

  @Override
  public OccTracker$TrackerType getType() {
    return OccTracker$TrackerType.ANIM_INFO;
  }

}
