/*
 * Labels a connector Exit or Door according to isExit, matching the icon chosen for it.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressConnector;

class EntryPointFactory$24 implements EntryPoint$Getter<IEgressConnector, String> {
    @Override
    public String get(MerlinData data, IEgressConnector object) {
        return object.isExit() ? Intl.intl("Exit") : Intl.intl("Door");
    }
}
