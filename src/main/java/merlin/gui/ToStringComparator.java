/*
 * Compares objects by their string text, case-sensitively; a null compares as the text "null".
 */
package merlin.gui;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders objects by their toString() text.
 */
public class ToStringComparator implements Comparator<Object>, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(Object a, Object b) {
    return String.valueOf(a).compareTo(String.valueOf(b));
  }
}
