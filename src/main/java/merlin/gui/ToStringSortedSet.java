package merlin.gui;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Convenience class which creates a sorted set sorted using the toString()
 * order of the objects.
 */
public class ToStringSortedSet<T>
    extends
    TreeSet<T> {
  /** Implementation required class member. */
  private static final long serialVersionUID = 6430775095116237422L;

  /**
   * Constructor.
   * @param c to initialize the set with
   */
  public ToStringSortedSet(Collection<? extends T> c) {
    // The comparator must be given before any element goes in; TreeSet(Collection) would use
    // natural ordering instead. Elements the comparator ranks equal are kept only once.
    super(new ToStringComparator());
    addAll(c);
  }
}
