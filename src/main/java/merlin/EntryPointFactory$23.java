/*
 * Shows exits with the exit icon and every other connector with the door icon, and ignores the
 * callback because the answer is immediate.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressConnector;

class EntryPointFactory$23 implements EntryPoint$AsyncGetter<IEgressConnector, Icon> {
    @Override
    public Icon get(MerlinData data, IEgressConnector obj, Consumer<Icon> callback) {
        return obj.isExit() ? EntryPointFactory.exitIcon : EntryPointFactory.doorIcon;
    }
}
