/*
 * Exercises merge, subtract and stair building through the editor's builders and actions, on the
 * shared running editor. Each test draws in its own x range (1000, 2030, 3000), and rooms() only
 * looks at rooms lying entirely inside that range. The stair test goes further: it writes
 * simulator input from the model and checks, in that text file, that the stair's two doors are
 * joined to door nodes. The whole class is limited to 60 seconds.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Param;
import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.geomops.MergeGeom;
import merlin.builders.CorridorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.RoomGeomBuilder$BooleanOp;
import merlin.builders.StairBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;

/** Merge, separate and a stair between two levels, through the editor's own tools and actions. */
@Timeout(60)
class RoomGeomOpsTest {
    static MerlinApp app;

    @TempDir
    File dir;

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
    }

    @Test
    void mergeOfTwoRoomsSharingAnEdgeGivesTheirWholeArea() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            // Two 10 by 8 rooms sharing the edge x = 1010.
            List<EgressRoom> two = List.of(draw(d, 1000, 0, 1010, 8, 0, RoomGeomBuilder$BooleanOp.ADD), draw(d, 1010, 0, 1020, 8, 0, RoomGeomBuilder$BooleanOp.ADD));
            d.selection.set(two);
            new MergeGeom().run(app, d);
            // The merged room starts at 1000 and covers 80 + 80 = 160.
            assertEquals(List.of("1000.0 160.0"), rooms(d, 1000, 1020));
        });
    }

    @Test
    void strikingAStripAcrossARoomKeepsBothPieces() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            draw(d, 2030, 0, 2044, 4, 0, RoomGeomBuilder$BooleanOp.ADD);
            // The strip x 2038..2040 runs past the room on both y sides, so it cuts the 14 by 4
            // room in two: 8 by 4 = 32 on the left and 4 by 4 = 16 on the right.
            draw(d, 2038, -1, 2040, 5, 0, RoomGeomBuilder$BooleanOp.SUBTRACT);
            assertEquals(List.of("2030.0 32.0", "2040.0 16.0"), rooms(d, 2030, 2044));
        });
    }

    @Test
    void stairUpToARoomAboveIsJoinedByDoorsInTheSimulatorInput() throws Exception {
        List<SimError> errors = new ArrayList<>();
        // A one-element array, so the lambda can hand the stair's name back to the test thread.
        String[] stair = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            draw(d, 3000, 0, 3010, 8, 0, RoomGeomBuilder$BooleanOp.ADD);
            // The upper room is 4 m east of the lower one, at height 1.5.
            draw(d, 3014, 0, 3024, 8, 1.5, RoomGeomBuilder$BooleanOp.ADD);
            StairBuilder sb = new StairBuilder(d, CorridorBuilder.Mode.TWO_POINT);
            // The first two points lie on the lower room's east edge, x = 3010; the third lies on
            // the upper room's west edge, x = 3014, at the room's height.
            sb.setPoint(0, new Point3d(3010, 2, 0), true);
            sb.setPoint(1, new Point3d(3010, 3.2, 0), true);
            sb.setPoint(2, new Point3d(3014, 2.5, 1.5), true);
            sb.finish(app.getMainFrame());
            List<EgressStair> stairs = new ArrayList<>(d.floors.flatten(EgressStair.class));
            stair[0] = stairs.get(stairs.size() - 1).getName();
            Param param = InfernoUtil.mkInfernoParam(app, d, dir, "stair", false);
            InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(d, param, errors, EmptyTaskProgress.INSTANCE);
            WriteMesh.writeInputFile(app, d, new File(dir, "stair.txt"), info, param, EmptyTaskProgress.INSTANCE);
        });
        // Only errors that name this stair fail the test; errors from rooms drawn by other tests
        // are ignored.
        assertTrue(errors.stream().noneMatch(e -> e.toString().contains(stair[0])), errors.toString());
        List<String> lines = Files.readAllLines(new File(dir, "stair.txt").toPath());
        for (String door : List.of(stair[0] + " door 1", stair[0] + " door 2")) {
            // Finds the line that declares the door as `N: "name"` and keeps N, the part before
            // the colon.
            String node = lines.stream().filter(l -> l.contains(": \"" + door + "\"")).findFirst().orElseThrow().split(":")[0];
            // Some other numbered line must be a door entry whose first operand is N.
            assertTrue(lines.stream().anyMatch(l -> l.matches("\\d+: door +" + node + " .*")), door + " has no door edge");
        }
    }

    /**
     * Sets the working plane's height to z before drawing, so the room is built at that level. It
     * returns the last room in flattened order, taken to be the one just drawn.
     */
    private static EgressRoom draw(MerlinData d, double x0, double y0, double x1, double y1, double z, RoomGeomBuilder$BooleanOp op) {
        WorkingPlane wp = new WorkingPlane(d);
        wp.setZLoc(new UnitDouble(z, SI.METER));
        RectBuilder rb = new RectBuilder(d, wp, new RoomGeomBuilder(op, new guiResponder(app.getMainFrame())));
        rb.setP1(new Point2d(x0, y0), true);
        rb.setP2(new Point2d(x1, y1), true);
        rb.complete(app.getMainFrame());
        List<EgressRoom> all = new ArrayList<>(d.floors.flatten(EgressRoom.class));
        return all.get(all.size() - 1);
    }

    /** min x and area of the rooms lying within x0..x1 */
    private static List<String> rooms(MerlinData d, double x0, double x1) {
        List<String> r = new ArrayList<>();
        for (EgressRoom room : d.floors.flatten(EgressRoom.class)) {
            if (room.getBounds().getMinX() >= x0 && room.getBounds().getMaxX() <= x1) r.add(room.getBounds().getMinX() + " " + room.getArea().getRawValue());
        }
        // Sorted, so the result does not depend on floor order. The entries are "minX area"
        // strings, and they sort as text.
        r.sort(null);
        return r;
    }
}
