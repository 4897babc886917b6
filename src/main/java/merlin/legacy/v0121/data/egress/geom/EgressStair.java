/*
 * When read from a stream, a legacy stair becomes the current stair. Its name, the connection and
 * attached edge of each end door, the rise and run, and the boundary are passed to the new stair,
 * and convertParams carries over the corridor settings.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.ObjectStreamException;

import thunderheadeng.units.UnitDouble;

/**
 * Legacy stair of models before version 122: a corridor with a tread rise and run. Replaced by
 * the current {@link merlin.data.egress.geom.EgressStair}.
 */
public class EgressStair extends EgressCorridor {

    static final long serialVersionUID = 1L;

    public UnitDouble d_rise;
    public UnitDouble d_run;

    public EgressStair() {
        super();
    }

    /**
     * The parent's readResolve is private and so doesn't apply here; this one converts to the
     * current stair, carrying over the corridor settings.
     */
    private Object readResolve() throws ObjectStreamException {
        // d_door1 and d_door2 are the inherited corridor ends. Each supplies its connection and
        // attached edge. Rise and run are passed as stored.
        final merlin.data.egress.geom.EgressStair obj = new merlin.data.egress.geom.EgressStair(getName(),
                d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge, d_rise, d_run, getBoundary());
        convertParams(obj);
        return obj;
    }
}
