/*
 * Decides whether a trigger template composite may be deleted, and returns either the Exception
 * that blocks it or null.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

//
// Handles Trigger Templates Group (Attractor Templates group)
//
class EntryPointFactory$9 implements EntryPoint$Getter<AttractorTemplateComp, Exception> {
    @Override
    public Exception get(MerlinData data, AttractorTemplateComp comp) {
        // The top-level data.attractorTemplates group is always refused, even when it is empty.
        if (comp == data.attractorTemplates)
            return new Exception(Intl.intl("Cannot delete Trigger Templates group."));
        for (Object child : comp.getChildren()) {
            EntryPoint ep = EntryPointFactory.get(child);
            // Every child's own entry point is asked through testDelete, so a nested item that
            // cannot be deleted also blocks deletion of its group.
            try {
                ep.testDelete(data, child);
            } catch (Exception ex) {
                // Only the first failure is reported, and children after it are not tested.
                return ex;
            }
        }
        return null;
    }
}
