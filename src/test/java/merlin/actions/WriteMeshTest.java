/*
 * Compares the KB the editor builds with the KB parsed back from the simulator input written for
 * it, by turning each into a list of text lines. A second test builds a two-floor model with an
 * elevator in the running editor, writes it out, and reads the elevator's type and timing model
 * back. That model is built in separate event-thread tasks: first the rooms and doors, then the
 * elevator, then the written input. The editor is reset to a new model afterwards even when a step
 * fails.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.OccProfileSim;
import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.unitsystem.SIUS;
import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;

/** The editor's model written as simulator input reads back into the KB the editor built. */
class WriteMeshTest {
    /**
     * A fresh directory for each test; both tests write their input files here.
     */
    @TempDir
    File dir;

    @Test
    void inputFileReadsBackAsTheEditorsKB() throws Exception {
        SmallModel m = SmallModel.write(dir);
        // The build must report no errors, and the error list is the failure message.
        assertTrue(m.errors.isEmpty(), m.errors.toString());
        KB built = m.info.kb;
        // The editor's KB is initialised before it is described, while the parsed KB is described
        // as the parser leaves it.
        built.init(EmptyTaskProgress.INSTANCE);
        SimpleParser p;
        try (FileInputStream in = new FileInputStream(new File(dir, "small.txt"))) {
            p = new SimpleParser(in, dir, "small.txt");
            p.run();
        }
        List<String> expected = describe(built);
        // Four node lines, two door lines, three occupant lines and ten triangle lines; the fixed
        // count stops two empty KBs from passing as equal.
        assertEquals(4 + 2 + 3 + 10, expected.size(), expected.toString());
        // The lines are compared in order, so the parser must give nodes, doors, occupants and
        // triangles in the same order as the editor's KB.
        assertEquals(expected, describe(p.getKB()));
    }

    /** An elevator made in the editor, timed by a constant (average) velocity, reaches the simulator with its type and timing model. */
    @Test
    void velocityTimedElevatorReadsBackWithItsTypeAndVelocity() throws Exception {
        // The timing model is compared with equals, so the type and the 1.5 velocity must both
        // come back unchanged.
        KB kb = elevatorModel(new IElevatorTimingModel.VelModel(1.5));
        assertEquals(ElevatorType.EVAC, kb.getElevatorModel().getElevator(0).getType());
        assertEquals(new IElevatorTimingModel.VelModel(1.5), kb.getElevatorModel().getElevator(0).getTimingModel());
    }

    /**
     * The editor's model with an elevator of this timing model, written as simulator input and read
     * back: floor 0 holds a room with an exit and the shaft room beside it, floor 1 (3 m) a room
     * over both.
     */
    private KB elevatorModel(IElevatorTimingModel timing) throws Exception {
        // The model is built in the running editor's own data, through the same calls the editor's
        // actions use.
        final MerlinApp app = Editor.start();
        final MerlinData data = app.getData();
        // The shaft room is created in one event-thread task and used in the next, so it is handed
        // over through an atomic reference.
        final AtomicReference<EgressRoom> shaft = new AtomicReference<>();
        try {
            Editor.edt(() -> {
                try (MerlinData.WriteLock l = data.lockWrite()) {
                    // The room and door edits form a single undo step.
                    Undo.begin("rooms");
                    Floor f0 = data.activeFloor();
                    // Floor 1 is created 3 m up, and floor 0 is made active again before its rooms
                    // are drawn.
                    Floor f1 = NewFloor.createFloor(data, new UnitDouble(3, SI.METER), true, false);
                    SetActiveFloor.setActiveFloor2(data, f0);
                    SmallModel.room(data, 0, 5, 5, 0);
                    // A 2 by 2 m shaft room beside the 5 by 5 m room, joined to it by the door at
                    // x = 5.
                    shaft.set(SmallModel.room(data, 5, 7, 2, 0));
                    SmallModel.door(data, new Point3d(5, 0.5, 0), new Point3d(5, 1.5, 0));
                    // This door is on the first room's outer wall at x = 0.
                    SmallModel.door(data, new Point3d(0, 2, 0), new Point3d(0, 3, 0));
                    SetActiveFloor.setActiveFloor2(data, f1);
                    // The floor 1 room spans 0..7 by 0..5 at height 3, covering both floor 0
                    // rooms.
                    SmallModel.room(data, 0, 7, 5, 3);
                    SetActiveFloor.setActiveFloor2(data, f0);
                    Undo.end(data);
                }
            });
            Editor.edt(() -> {
                try (MerlinData.WriteLock l = data.lockWrite()) {
                    Undo.begin("elevator");
                    // The new elevator's info comes from the shaft room and an upward direction,
                    // with a null entry in each of the two floor slots.
                    CreateElevator.createElevator(data, "Elev", ElevatorType.EVAC, new UnitDouble(1000, SIUS.unit(9)),
                            CreateElevator.getNewElevatorInfo(data, shaft.get(), new Vector3d(0, 0, 1), new Floor[] {null, null}),
                            shaft.get(), timing, new UnitDouble(4, SI.SECOND), new UnitDouble(1, SI.METER), false);
                    Undo.end(data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Editor.edt(() -> {
                // Parameters, KB and input file are made on the event thread like the model edits;
                // the build's error list is not checked here.
                Param param = InfernoUtil.mkInfernoParam(null, data, dir, "elev", false);
                InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(data, param, new ArrayList<SimError>(), EmptyTaskProgress.INSTANCE);
                try {
                    WriteMesh.writeInputFile(data, dir, "elev", info, param, EmptyTaskProgress.INSTANCE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The written elev.txt is parsed on the test thread, outside the event thread.
            try (FileInputStream in = new FileInputStream(new File(dir, "elev.txt"))) {
                SimpleParser p = new SimpleParser(in, dir, "elev.txt");
                p.run();
                return p.getKB();
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> New.newModel(app, data)); // the other editor tests start from a new model
        }
    }

    /**
     * Describes a KB as text lines: one per node (with its annotated name, whether it is a door
     * node and its doors out of the room), then one per door node, one per occupant (with
     * location, triangle's node, behaviour and maximum velocity) and one per mesh triangle (with
     * node, terrain and vertex points).
     */
    private static List<String> describe(KB kb) {
        List<String> d = new ArrayList<>();
        for (ANode n : kb.getNodes()) {
            // Door names are sorted so that the line does not depend on the order in which the
            // doors were stored.
            d.add("node " + n.annotatedName + " doors " + kb.getDoorNodes().contains(n) + " " + n.getDoorsOutOfRoom().stream().map(x -> x.name).sorted().toList());
        }
        for (ANode n : kb.getDoorNodes()) d.add("door " + n.name);
        for (Occupant o : kb.getOccs()) {
            d.add("occ " + o.name + " " + o.loc + " " + o.tri.node.name + " " + o.behavior.name + " "
                    + o.parentProfile.getProperty(OccProfileSim.PROP_MAXVEL));
        }
        for (Tri t : kb.getMesh().getTris()) {
            d.add("tri " + t.node.name + " " + t.terrain + " " + Arrays.stream(t.v).map(v -> v.p.toString()).toList());
        }
        return d;
    }
}
