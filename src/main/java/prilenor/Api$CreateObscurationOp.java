/*
 * Engine operation that creates an obscuration on a named floor with the given colour, density and
 * initial active flag. The id comes from the KB's counter only when the engine runs the op, so
 * create_obscuration, which merely queues it, cannot report the id. A notification is then
 * scheduled.
 */
package prilenor;

import inferno.data2.Obscuration;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

import java.awt.Color;

class Api$CreateObscurationOp implements EngineOp {

    private static final long serialVersionUID = 1L;
    private final String d_floorName;
    private final Color d_color;
    private final double d_density;
    private final boolean d_initState;
    public Api$CreateObscurationOp(String floorName, Color c, double density, boolean active) {
        d_floorName = floorName; d_color = c; 
        d_density = density;
        d_initState = active;
    }
    @Override
    public void run(Engine engine) {
        int id = engine.getKB().getNextObscurationId();
        Obscuration obsc = new Obscuration(id, d_floorName, d_color, d_density);
        obsc.active = d_initState;
        engine.getKB().addObscuration(obsc);
        engine.scheduleCallbackNotification();
    }

}
