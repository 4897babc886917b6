/*
 * Predicate that accepts an object only when it is not a descendent of the given root in the data
 * hierarchy, which filters out that subtree.
 */
package merlin.mv;

import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

class ModelView$DescendentFilter<T extends IMerlinObj> implements Predicate<T> {
    public boolean test(final IMerlinObj o) {
        return !d_data.hierarchy.isDescendent(d_root, o);
    }

    private final MerlinData d_data;
    private final IMerlinObj d_root;

    public ModelView$DescendentFilter(MerlinData data, IMerlinObj root) {
        d_data = data;
        d_root = root;
    }
}
