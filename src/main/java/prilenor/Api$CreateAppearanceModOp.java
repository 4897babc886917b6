/*
 * Engine operation that adds one appearance modification of a single type for each sphere region.
 * Each id is drawn from the KB's counter when the engine runs the op. One callback notification
 * covers the whole batch.
 */
package prilenor;

import inferno.data2.AppearanceMod;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

import java.util.List;

import thunderheadeng.geometry.objs.Sphere;

class Api$CreateAppearanceModOp implements EngineOp {

    private static final long serialVersionUID = 1L;
    private final AppearanceMod.Type d_type;
    private final List<Sphere> d_regions;
    public Api$CreateAppearanceModOp(AppearanceMod.Type type, List<Sphere> regions) {
        d_type = type; d_regions = regions;
    }
    @Override
    public void run(Engine engine) {
        for (Sphere s : d_regions) {
            int id = engine.getKB().getNextAppearanceModId();
            AppearanceMod appMod = new AppearanceMod(id, d_type, s);
            engine.getKB().addAppearanceMod(appMod);
        }
        engine.scheduleCallbackNotification();
    }
}
