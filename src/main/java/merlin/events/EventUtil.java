/*
 * Holds filters for event changes; acceptOnlyModifying's predicate also accepts null, since null
 * is no instance of NonModifyingEvent.
 */
package merlin.events;

import java.util.function.Predicate;

/**
 * Filters for the changes recorded in events.
 */
public class EventUtil
{
  /**
   * Accepts the changes that modify the model, that is all but the {@link NonModifyingEvent}s.
   */
  public static Predicate<Object> acceptOnlyModifying()
  {
    return change -> !(change instanceof NonModifyingEvent);
  }
}
