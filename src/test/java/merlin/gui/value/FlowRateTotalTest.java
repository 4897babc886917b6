/*
 * Opens the piecewise function editor for the source flow-rate property and types two rows with
 * the later x first. In a later event-thread step, it finds the label showing the property's
 * integration description and reads the text of the component after it. That text must equal the
 * total computed from the rows sorted by x up to the model's maximum runtime.
 */
package merlin.gui.value;

import static merlin.Editor.all;
import static merlin.Editor.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;
import thunderheadeng.gui.table.guiDefaultTableModel;

/** The source flow-rate editor's "Total Occupants" is the integral of the function it saves. */
class FlowRateTotalTest {
    @Test
    void rowsTypedOutOfOrderGiveTheTotalOfTheSortedFunction() throws Exception {
        MerlinApp app = Editor.start();
        Function1dProp prop = OccSourceObj.PROP_FLOW_RATE;
        AtomicReference<PiecewiseFunction1dEditor> ed = new AtomicReference<>();
        edt(() -> ed.set(new PiecewiseFunction1dEditor(prop)));
        edt(() -> {
            guiDefaultTableModel model = (guiDefaultTableModel) ed.get().d_table.getModel();
            // Both rows start empty. The first gets x 10 with y 2 and the second x 0 with y 1, so
            // the table is out of x order.
            model.addRow(new Object[2]);
            model.addRow(new Object[2]);
            model.setValueAt(SIUS.newud(10, prop.x.unitType), 0, 0);
            model.setValueAt(SIUS.newud(2, prop.y.unitType), 0, 1);
            model.setValueAt(SIUS.newud(0, prop.x.unitType), 1, 0);
            model.setValueAt(SIUS.newud(1, prop.y.unitType), 1, 1);
        });
        AtomicReference<String> shown = new AtomicReference<>();
        edt(() -> {
            List<Component> cs = all(ed.get());
            // The loop stops one short of the end because the value is taken from the component
            // right after the matching label.
            for (int i = 0; i < cs.size() - 1; ++i)
                if (cs.get(i) instanceof JLabel && prop.integration.desc.equals(((JLabel) cs.get(i)).getText()))
                    shown.set(((JLabel) cs.get(i + 1)).getText());
        });
        // The function's last point is at 10 s, so the total runs on to the model's maximum
        // runtime, read in the property's x unit.
        double end = app.getData().simParams.get(SimParams.RUNTIME_MAX).get(SIUS.unit(prop.x.unitType));
        // 1 to 2 pers/s over the first 10 s, then 2 pers/s until the end.
        assertEquals(String.format("%.1f", 15 + 2 * (end - 10)), shown.get());
    }
}
