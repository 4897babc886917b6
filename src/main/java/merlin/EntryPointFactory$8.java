/*
 * Decides whether a placed-trigger composite may be deleted, returning the reason it may not as an
 * Exception, or null when deletion is allowed.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.AttractorComp;

//
// Handles Placed Triggers
//
class EntryPointFactory$8 implements EntryPoint$Getter<AttractorComp, Exception> {
    @Override
    public Exception get(MerlinData data, AttractorComp comp) {
        // The top-level data.attractors group can never be deleted, whatever it contains.
        if (comp == data.attractors)
            return new Exception(Intl.intl("Cannot delete Placed Triggers group."));
        for (Object child : comp.getChildren()) {
            EntryPoint ep = EntryPointFactory.get(child);
            // Each child is tested in turn; the first testDelete failure is returned instead of
            // thrown, so the remaining children go unchecked.
            try {
                ep.testDelete(data, child);
            } catch (Exception ex) {
                return ex;
            }
        }
        return null;
    }
}
