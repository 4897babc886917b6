/*
 * Returns the one fixed gotoOccTargetIcon for every GotoOccTarget, synchronously, so the callback
 * is never called.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOccTarget;

class EntryPointFactory$33 implements EntryPoint$AsyncGetter<GotoOccTarget, Icon> {
    @Override
    public Icon get(MerlinData data, GotoOccTarget obj, Consumer<Icon> callback) {
        return EntryPointFactory.gotoOccTargetIcon;
    }
}
