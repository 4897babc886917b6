/*
 * Engine operation that updates an obscuration's colour and/or density by id. A null colour or NaN
 * density means that value is left unchanged, so the two-argument constructors change one value
 * only. A notification is scheduled only when the obscuration exists.
 */
package prilenor;

import inferno.data2.Obscuration;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

import java.awt.Color;

public class Api$SetObscurationParamsOp implements EngineOp {
    private static final long serialVersionUID = 1L;
    public final int id;
    public final Color color;
    public final double density;
    /**
     * Colour only: NaN leaves the density as is.
     */
    public Api$SetObscurationParamsOp(int id, Color color) {
        this(id, color, Double.NaN);
    }
    public Api$SetObscurationParamsOp(int id, double density) {
        this(id, null, density);
    }
    public Api$SetObscurationParamsOp(int id, Color c, double density) {
        this.id = id;
        this.color = c;
        this.density = density;
    }

    @Override
    public void run(Engine engine) {
        Obscuration o = engine.getKB().getObscuration(id);
        if (o != null) {
            if (this.color != null) {
                o.color = this.color;
            }
            // NaN is the marker, so a NaN density can never be stored through this op.
            if (!Double.isNaN(density)) {
                o.density = density;
            }
            engine.scheduleCallbackNotification();
        }
    }
}
