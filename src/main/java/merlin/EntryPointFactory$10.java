/*
 * Deletes a composite element by removing it from its parent in the data hierarchy, and ignores
 * the deletion handle.
 */
package merlin;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

class EntryPointFactory$10 implements EntryPoint$Action<ICompElement, Boolean, Object> {
    @Override
    public Boolean perform(MerlinData data, ICompElement obj, Object deletionHandle) {
        Object parent = data.hierarchy.getParent(obj);
        // A parent that is null or not a Composite makes the removal impossible, so false is
        // reported.
        if (!(parent instanceof Composite))
            return false;
        return ((Composite)parent).remove(obj);
    }
}
