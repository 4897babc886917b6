/*
 * Asks the scenario for its decorator icon through newDecaratorIcon on every call, and returns it
 * directly without using the callback.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

class EntryPointFactory$36 implements EntryPoint$AsyncGetter<Scenario, Icon> {
    @Override
    public Icon get(MerlinData data, Scenario obj, Consumer<Icon> callback) {
        return obj.newDecaratorIcon();
    }
}
