/*
 * Runs a given preferences runnable while holding the data write lock, which is released even if
 * the runnable throws.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

class RunPrefsOp extends AMerlinOp {
    final Runnable prefs;
    
    /**
     * Only the runnable is kept.
     */
    RunPrefsOp(ModelView view, final Runnable prefs) { this.prefs = prefs; }

    @Override
    public void run(MerlinApp app, MerlinData data) { try(final MerlinData.WriteLock l = data.lockWrite()) { prefs.run(); } }
}
