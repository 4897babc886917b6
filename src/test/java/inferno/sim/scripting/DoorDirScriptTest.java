/*
 * Parses the editor's small model and sets the direction of Door00 through the script API in three
 * ways: "-x", "x", and the two numbers "-1 0". "-x" and "x" must give opposite directions, and "-1
 * 0" must equal "-x".
 */
package inferno.sim.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import merlin.actions.SmallModel;

/**
 * A script sets the flow direction of the door between the editor's two rooms (at x = 5) as two
 * numbers; a negative first number points the same way as "-x".
 */
class DoorDirScriptTest {
    @TempDir
    File dir;

    @Test
    void negativeTwoNumberDirectionMatchesMinusX() throws Exception {
        SmallModel.write(dir);
        KB kb;
        try (FileInputStream in = new FileInputStream(new File(dir, "small.txt"))) {
            SimpleParser p = new SimpleParser(in, dir, "small.txt");
            p.run();
            kb = p.getKB();
        }
        // The direction calls go through the v1 API, which finds objects by name.
        GeomApi.ApiV1 api = new GeomApi(kb).v1;
        ANode door = (ANode) api.find("Door00");
        assertNotNull(door);

        api.setDoorDir(door, "-x");
        DoorDir minusX = door.getSetDoorDir();
        // Each direction is read back right after it is set, since every set replaces the one
        // before.
        api.setDoorDir(door, "x");
        DoorDir plusX = door.getSetDoorDir();
        assertNotNull(minusX);
        assertEquals(minusX, plusX.opposite());

        // The two-number form must give the same direction as "-x", not just a parallel one.
        api.setDoorDir(door, "-1 0");
        assertEquals(minusX, door.getSetDoorDir());
    }
}
