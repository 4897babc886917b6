/*
 * Sorts tree paths first by depth, then component by component among paths of equal depth.
 */
package merlin.treeview;

import java.util.Comparator;
import java.util.Objects;

import javax.swing.tree.TreePath;

/**
 * Orders tree paths so that an ancestor comes before its descendants. Paths of the same depth keep
 * a fixed order; only equal paths compare as equal, so a sorted set keeps each path once.
 */
class DescendentComp implements Comparator<TreePath> {

    @Override
    public int compare(TreePath a, TreePath b) {
        // Depth decides first: a 2-component path against a 3-component one gives a negative
        // result, so every shallower path sorts earlier.
        int c = Integer.compare(a.getPathCount(), b.getPathCount());
        if (c != 0 || a.equals(b)) {
            return c;
        }
        for (int i = 0; i < a.getPathCount(); i++) {
            Object x = a.getPathComponent(i);
            Object y = b.getPathComponent(i);
            if (Objects.equals(x, y)) {
                continue;
            }
            // Unequal components are ranked by identity hash, falling back to their text when
            // hashes collide.
            c = Integer.compare(System.identityHashCode(x), System.identityHashCode(y));
            if (c == 0) {
                c = String.valueOf(x).compareTo(String.valueOf(y));
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
