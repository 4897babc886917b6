/*
 * Engine operation that removes the appearance modification with a given id. It scans the KB's
 * list for the first match. When nothing matches, it only logs to stderr and schedules no
 * notification.
 */
package prilenor;

import inferno.data2.AppearanceMod;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

class Api$DeleteAppearanceModOp implements EngineOp {

    private static final long serialVersionUID = 1L;
    public final int appId;
    public Api$DeleteAppearanceModOp(int appId) {
        this.appId = appId;
    }
    @Override
    public void run(Engine engine) {
        // find mod with the correct id
        AppearanceMod appMod = null;
        for (AppearanceMod appm : engine.getKB().getAppearanceMods()) {
            if (appm.id == appId) {
                appMod = appm;
                break;
            }
        }
        if (appMod == null) {
            System.err.format("Could not find appearance modification with id=%d%n", appId);
        } else {
            engine.getKB().removeAppearanceMod(appMod);
            engine.scheduleCallbackNotification();
        }
    }
}
