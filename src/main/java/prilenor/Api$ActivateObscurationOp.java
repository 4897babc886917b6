/*
 * Engine operation that turns one obscuration on or off, looking it up by id in the engine's KB
 * when the engine runs it. If the id is unknown, nothing changes and no callback notification is
 * scheduled.
 */
package prilenor;

import inferno.data2.Obscuration;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

public class Api$ActivateObscurationOp implements EngineOp {
    private static final long serialVersionUID = 1L;
    public final int id;
    public final boolean state;
    public Api$ActivateObscurationOp(int id, boolean state) {
        this.id = id; this.state = state;
    }

    @Override
    public void run(Engine engine) {
        Obscuration o = engine.getKB().getObscuration(id);
        if (o != null) {
            o.active = state;
            engine.scheduleCallbackNotification();
        }
    }
}
