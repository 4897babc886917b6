/*
 * Engine operation that removes an obscuration by id from the KB and schedules a notification. An
 * unknown id is logged to stderr and leaves the KB unchanged.
 */
package prilenor;

import inferno.data2.Obscuration;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

class Api$DeleteObscurationOp implements EngineOp {
    private static final long serialVersionUID = 1L;
    public final int obscId;
    public Api$DeleteObscurationOp(int obscId) {
        this.obscId = obscId;
    }
    @Override
    public void run(Engine engine) {
        Obscuration o = engine.getKB().getObscuration(obscId);
        if (o == null) {
            System.err.format("Could not find obscuration with id=%d%n", obscId);
        } else {
            engine.getKB().removeObscuration(o);
            engine.scheduleCallbackNotification();
        }
    }
}
