/*
 * Base for tracker wrappers around a shared occupant object. Equality and hash follow the wrapped
 * object, so two wrappers of the same object share one tracker id.
 */
package inferno.sim;

import java.util.Objects;

/*
 * Occupant "shared objects", e.g., groups, profiles, and behaviors
 */
public abstract class OccTracker$ATrackerSharedObj<T> implements OccTracker$ITrackerSharedObj {
  static final long serialVersionUID = 1L;

  public final T obj;

  public OccTracker$ATrackerSharedObj(T obj) {
    this.obj = obj;
  }

  @Override
  public int hashCode() {
    return Objects.hash(obj);
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || obj instanceof OccTracker$ATrackerSharedObj
        && Objects.equals(((OccTracker$ATrackerSharedObj<?>)obj).obj, this.obj);
  }

}
