/*
 * Helpers for the model tree: getEP returns an object's tree-view entry point from
 * EntryPointFactory, and objectsParentIsSelected walks up the hierarchy to tell whether an
 * enclosing group is selected.
 */
package merlin.treeview;

import merlin.EntryPointFactory;
import merlin.data.MerlinData;

/**
 * Helpers shared by the model tree classes.
 */
public class Util {

  /** The tree view part of the object's entry point. */
  @SuppressWarnings("unchecked")
  public static <T> TVEntryPoint<T> getEP(T obj) {
    return EntryPointFactory.get(obj).tvEntryPoint;
  }

  /**
   * True when a group holding the object, directly or further up, is selected; the object is then
   * selected through that group.
   */
  public static boolean objectsParentIsSelected(MerlinData data, Object obj) {
    // The walk stops at a null parent or at the data object itself, which is never tested for
    // selection.
    for (Object p = data.hierarchy.getParent(obj); p != null && p != data; p = data.hierarchy.getParent(p)) {
      if (data.selection.isSelected(p)) { return true; }
    }
    return false;
  }
}
