/*
 * Checks that the debug window's calculated table can be built on the small model's knowledge base
 * without any OpenGL set-up.
 */
package inferno.vis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.KB;
import merlin.actions.SmallModel;

/** The debug window's tables are built on Swing's table model; they need no OpenGL. */
class DebugViewTablesTest {
    @TempDir
    File dir;

    @Test
    void calculatedTableIsBuiltWithItsRows() throws Exception {
        // The knowledge base comes from the editor's model data, so no input file is parsed.
        KB kb = SmallModel.write(dir).info.kb;
        CalculatedTable t = new CalculatedTable(kb);
        JTable table = (JTable) t.getTable();
        // The table must have exactly one row, with "Tags" in its first cell.
        assertEquals(1, table.getRowCount());
        assertEquals("Tags", table.getValueAt(0, 0));
    }
}
