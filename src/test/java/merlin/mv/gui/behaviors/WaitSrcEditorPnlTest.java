/*
 * Builds a listed wait-until source of 10 s and 25 s, loads it into an editor panel on the event
 * thread, and reads the value back. The value read back must equal the original. A one-element
 * array carries it out of the edt lambda.
 */
package merlin.mv.gui.behaviors;

import static merlin.Editor.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc;

import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** A Wait Until action's list of times, loaded into its editor and read back. */
class WaitSrcEditorPnlTest {
    @Test
    void listedTimesLoadAndReadBack() throws Exception {
        Editor.start();
        IWaitUntilSrc[] back = new IWaitUntilSrc[1];
        ListedWaitUntilSrc times = new ListedWaitUntilSrc(Arrays.asList(
                new ConstantCurve(new UnitDouble(10, SI.SECOND)), new ConstantCurve(new UnitDouble(25, SI.SECOND))));
        edt(() -> {
            WaitSrcEditorPnl pnl = new WaitSrcEditorPnl(1);
            pnl.setValue(times);
            back[0] = pnl.getValue();
        });
        // Equality is checked, not identity, so getValue may return a different source as long as
        // it holds the same times.
        assertEquals(times, back[0]);
    }
}
