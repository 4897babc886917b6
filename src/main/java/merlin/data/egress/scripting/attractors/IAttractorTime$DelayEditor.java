/*
 * Edits a Delay by editing only its distributed value. One mapping function wraps an edited value
 * into a new Delay, and the other reads the value field back out.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.stat.VerboseDistributedValEditor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

public class IAttractorTime$DelayEditor extends MappedValEditor<IAttractorTime$Delay, IDistributedVal<UnitDouble>> {
    public IAttractorTime$DelayEditor(boolean slim) {
        // With slim set, a compact panel labeled Delay is used, with values bounded below by zero
        // seconds. Otherwise the verbose distributed-value editor is used.
        super(IAttractorTime$Delay.class,
                slim ? new CompactDistributedValPnl(intl("Delay"), 1, UnitDoubleVR.above(0.0, SI.SECOND, true))
                        : new VerboseDistributedValEditor(1, false),
                v -> new IAttractorTime$Delay(v), v -> v.value);
    }
}
