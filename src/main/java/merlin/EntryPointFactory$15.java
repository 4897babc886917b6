/*
 * Checks whether a composite may be deleted, returning the reason it may not as an Exception, or
 * null when deletion is allowed.
 */
package merlin;

import merlin.data.Composite;
import merlin.data.MerlinData;

class EntryPointFactory$15 implements EntryPoint$Getter<Composite<?>, Exception> {
    @Override
    public Exception get(MerlinData data, Composite<?> comp) {
        // Composites whose parent is the MerlinData itself are top-level and are refused outright.
        if (data.hierarchy.getParent(comp) == data)
            return new Exception(Intl.intl("Cannot delete a root object."));
        for (Object child : comp.getChildren()) {
            EntryPoint ep = EntryPointFactory.get(child);
            // The first child whose testDelete throws ends the scan, and its exception is returned
            // rather than thrown.
            try {
                ep.testDelete(data, child);
            } catch (Exception ex) {
                return ex;
            }
        }
        return null;
    }
}
