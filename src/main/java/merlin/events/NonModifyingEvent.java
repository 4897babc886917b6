package merlin.events;

import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Every instance registers itself in ALL. Equality and hashing key on the id when one is given and
 * fall back to identity otherwise.
 */
public class NonModifyingEvent
{
  // Every instance ever created, tracked by identity in creation order.
  private static final Set<Object> ALL = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
  private final String d_id;

  /**
   * This constructor is for subclasses that do not provide an id
   */
  public NonModifyingEvent()
  {
    this(null);
  }

  /**
   * This constructor is for subclasses that provide an id for hashing and equality
   *
   * @param id canonical identifier for this subclass
   */
  public NonModifyingEvent(String id)
  {
    // ALL keeps a reference to every instance, subclasses included. Nothing in this class ever
    // removes one.
    ALL.add(this);
    d_id = id;
  }

  @Override
  public int hashCode()
  {
    // Two events with the same non-null id hash and compare equal, even when their subclasses
    // differ.
    return (d_id != null)
            ? d_id.hashCode()
            : super.hashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof NonModifyingEvent)) return false;
    return ((d_id != null) ? d_id.equals(((NonModifyingEvent) o).d_id) : super.equals(o));
  }

  /**
   * Get all created instances of {@link NonModifyingEvent}
   */
  public static Set<Object> getAll()
  {
    // This is the live synchronized set, not a copy. Callers must synchronize on it while
    // iterating.
    return ALL;
  }

  @Override
  public String toString()
  {
    return (d_id != null) ? d_id : super.toString();
  }
}
