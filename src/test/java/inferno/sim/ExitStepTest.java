/*
 * Builds the two-room test model on disk, parses it into a KB and drives the simulation through a
 * private copy of the engine's start-up and step loop. The tests then check the written outputs,
 * goal behaviour, steering prediction and post-op chaining. Each test writes its model into its
 * own temporary directory, so files from one test are never seen by another. The run helper
 * returns the engine, so a test can call an AI core and the engine's op queue by hand after the
 * loop stops. Tests that change the model either edit the editor data on the Swing event thread
 * before writing the input, or patch the written text file.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import inferno.data2.ANode;
import inferno.data2.ai.AttachToAgentGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.parse2.SimpleParser;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.SummaryWriter;
import inferno.sim.output.json.OccDataWriterMultipleJson;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.steering.Steer;
import inferno.sim.steering.Steer$IPostOp;
import inferno.sim.steering.SteerUtil;
import merlin.actions.InfernoUtil;
import merlin.actions.SmallModel;
import merlin.actions.WriteMesh;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import thunderheadeng.util.EmptyTaskProgress;

/**
 * The editor's two-room model simulated by the calls of the engine's steps (the licence check
 * before them stays in force): exiting occupants are counted once in the rooms output; an occupant's
 * own JSON output lists its behaviour's tags, and has its frame also when the occupant was done when
 * added; a helper whose client has no spot for it gives up attaching; a room without a route lets
 * the run go on, its occupants reported as not complete; an assisted occupant whose last goal is an
 * exit it stands near is let go by its helper while an earlier goal is current; an occupant reaching
 * an elevator's pickup room idles until the current time plus the elevator's travel time; the
 * predicted point of an occupant lies where its velocity takes it, and a stationary one's is where
 * it stands; a post-op chains an ordinary consumer after itself.
 */
class ExitStepTest {
    /**
     * JUnit fills this with a fresh temporary directory before each test, and both
     * SmallModel.write and parse resolve their file names against it.
     */
    @TempDir
    File dir;

    @Test
    void roomsOutputCountsEachExitOnce() throws Exception {
        // Writes small.txt and small.pth into dir; only the .txt file is parsed here.
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        // The writer is opened before the run so that it takes its output path from the KB's
        // parameters; its single frame is written after the loop, so the last line holds the final
        // state.
        RoomUsageWriter rooms = new RoomUsageWriter(kb);
        rooms.open(kb.getParams());
        // The loop stops early once the agent list is empty, so 60 s is only an upper bound.
        run(kb, 60);
        rooms.writeFrame(kb.getCurrentSimTime());
        rooms.close();

        assertTrue(kb.getAgents().isEmpty(), "occupants left in the model");
        // The third and fourth CSV columns of the last line are read as the remaining and exited
        // counts; three occupants counted once give exactly 3.
        List<String> lines = Files.readAllLines(new File(kb.getParams().out_room_usage).toPath());
        String[] last = lines.get(lines.size() - 1).split(",");
        assertEquals("0", last[2], "remaining");
        assertEquals("3", last[3], "exited");
    }

    @Test
    void occupantJsonOutputListsTheBehaviorsTags() throws Exception {
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        // One second of steps gives the occupants started behaviours, so there is goal state to
        // report.
        run(kb, 1);
        OccAgent occ = kb.getAllAgentsEver().iterator().next();
        // Time-history output is turned on for this occupant only; the first of the writer's file
        // names is then read as its output.
        occ.getOcc().outputTimeHistory = 1;
        OccDataWriterMultipleJson json = new OccDataWriterMultipleJson(kb);
        json.open(0, kb.getParams());
        json.writeFrame(kb.getCurrentSimTime(), false);
        json.consolidate();
        json.close();

        String out = Files.readString(new File(OccDataWriterMultipleJson.getAllFileNames(kb).get(0)).toPath());
        // The whole output is the failure message, so a missing tag shows what was written
        // instead.
        assertTrue(out.contains("lastGoalStarted"), out);
    }

    @Test
    void doneOccupantAddedToJsonOutputGetsItsFrame() throws Exception {
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        // After 60 s the first occupant ever added has finished before the writer ever sees it.
        run(kb, 60);
        OccAgent done = kb.getAllAgentsEver().iterator().next();
        done.getOcc().outputTimeHistory = 1;
        OccDataWriterMultipleJson json = new OccDataWriterMultipleJson(kb);
        // Only addAgents is called, with no open or writeFrame, so the file can hold the frame
        // only if adding a done occupant writes it at once.
        json.addAgents(kb.getCurrentSimTime(), List.of(done));

        String out = Files.readString(new File(OccDataWriterMultipleJson.getAllFileNames(kb).get(0)).toPath());
        assertTrue(done.isDone(), "occupant not done");
        // The quoted name key is taken as the sign that a frame for the occupant was written.
        assertTrue(out.contains("\"name\""), out);
    }

    @Test
    void helperWithoutASpotAtItsClientGivesUpAttaching() throws Exception {
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        // One second of steps leaves at least two active occupants; the iteration order of
        // getActiveAgents decides which one is the helper and which the client.
        run(kb, 1);
        Iterator<OccAgent> it = kb.getActiveAgents().iterator();
        OccAgent helper = it.next(), client = it.next();
        // The client gets its assisted-evacuation module before any helper goal targets it.
        client.initAssistedEvacClientModule(kb);
        // A single preMove after begin is all the goal gets before it is checked, so giving up
        // must happen in that first call.
        IGoalInstance attach = new AttachToAgentGoal(client, kb).begin(kb, helper);
        attach.preMove(kb, helper, kb.getDt());

        assertTrue(attach.isReached(kb, helper), "attach goal not given up");
        // Ending the goal must not leave the helper passive after it has given up.
        attach.end(kb, helper);
        assertFalse(helper.getOcc().isPassive, "helper made passive");
    }

    @Test
    void roomWithoutRouteLetsTheRunGoOn() throws Exception {
        // The returned model is kept so that its editor data can be changed and written again
        // under another name.
        SmallModel m = SmallModel.write(dir);
        // The editor data is changed and written on the Swing event thread, as SmallModel.write
        // does.
        SwingUtilities.invokeAndWait(() -> {
            // The write lock is released before the KB is built from the data.
            try (MerlinData.WriteLock l = m.data.lockWrite()) {
                Composite<?> geom = (Composite<?>) m.data.activeFloor().getWorkingGeomGroup();
                // Removing Door00 from the floor's geometry leaves the occupants behind it with no
                // route to the exit; get throws if no door has that name.
                geom.remove(geom.getMembers(EgressDoor.class).stream().filter(d -> d.getName().equals("Door00")).findFirst().get());
            }
            try {
                InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(m.data, m.param, new ArrayList<>(), EmptyTaskProgress.INSTANCE);
                WriteMesh.writeInputFile(m.data, dir, "noroute", info, m.param, EmptyTaskProgress.INSTANCE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        KB kb = parse("noroute.txt");
        // Parsing and ten seconds of steps must finish without an exception, even though some
        // occupants cannot leave.
        run(kb, 10);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The summary is printed into a byte buffer so that its text can be searched.
        SummaryWriter.printSummary(new PrintStream(out, true), kb, true, new TimeAccum());
        // Both counts are matched as text including the label padding, so any change to the
        // summary's column widths breaks these checks.
        assertTrue(out.toString().contains("Completed:          1"), out.toString());
        assertTrue(out.toString().contains("Did not Complete:   2"), out.toString());
    }

    @Test
    void assistedOccupantNearTheFinalExitIsLeftDuringAnEarlierGoal() throws Exception {
        SmallModel.write(dir);
        // Patches the written input: it adds behaviour 2 (go to room 0, then exit 3) before the
        // [tags] section, moves the occupant at 7.0 1.5 to 9.0 2.5 next to the exit at x = 10 and
        // marks it as needing assistance, and gives the occupant with id 2 behaviour 2. A replace
        // whose search text is absent changes nothing, so the written format must still contain
        // these exact strings.
        String txt = Files.readString(new File(dir, "small.txt").toPath())
                .replace("\n\n[tags]", "\n2: {\"color\":[0.5,0.5,0.5,1.0],\"name\":\"Room00 then exit\",\"script\":\"goto room 0; goto exit 3\"}\n\n[tags]")
                .replace("\"loc\":\"7.0 1.5 0.0\",", "\"loc\":\"9.0 2.5 0.0\",\"OccProfile.ASSIST\":true,")
                .replace("\"id\":2,\"behavior\":0", "\"id\":2,\"behavior\":2");
        Files.writeString(new File(dir, "assist.txt").toPath(), txt);
        KB kb = parse("assist.txt");
        // The engine from one second of steps is kept so that the assisted core and the op queue
        // can be driven by hand afterwards.
        Engine engine = run(kb, 1);
        // The assisted occupant is found by its AI core type rather than by name or position.
        OccAgent assisted = kb.getActiveAgents().stream().filter(a -> a.getAiCore() instanceof ReqAssistedByAiCore).findFirst().get();
        OccAgent helper = kb.getActiveAgents().stream().filter(a -> a != assisted).findFirst().get();
        // Both sides of the assistance relation are added by hand, so the core sees a helper
        // already assigned.
        assisted.addRelation(new IRelation$AssistedBy(helper));
        helper.addRelation(new IRelation$Assisting(assisted));
        // A single core update runs while goal 0 is still current; whatever the core decides is
        // only queued at this point.
        assisted.getAiCore().update(engine, kb, assisted);
        // the engine's loop runs the ops the core queued at its next step
        Method ops = Engine.class.getDeclaredMethod("processOpQueue");
        // processOpQueue is private, so it is reached through reflection; renaming it breaks this
        // test when it runs, not when it compiles.
        ops.setAccessible(true);
        ops.invoke(engine);

        // Goal index 0 shows the occupant was let go while the earlier goal was current, not after
        // it advanced to the exit goal.
        assertEquals(0, assisted.getGoalIx(), "goal index");
        assertFalse(assisted.getAiCore() instanceof ReqAssistedByAiCore, "still assisted");
        assertNull(helper.getRelation(IRelation$Assisting.class), "helper still assisting");
    }

    @Test
    void elevatorWaitEndsTheTravelTimeAfterThePickupRoomIsReached() throws Exception {
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        run(kb, 1);
        ANode room00 = kb.getNodes().stream().filter(n -> n.name.equals("Room00")).findFirst().get();
        ANode room01 = kb.getNodes().stream().filter(n -> n.name.equals("Room01")).findFirst().get();
        // get throws if no active occupant stands in Room00 after one second.
        OccAgent occ = kb.getActiveAgents().stream().filter(a -> a.getOcc().curNode == room00).findFirst().get();
        // an elevator serving both rooms (on the same floor, so its travel takes no time)
        ANode car = new ANode("car", "car");
        Elevator elevator = new Elevator("E", ElevatorType.EVAC, car, 0, 0, 1, 1, car, 1, false, new IElevatorTimingModel.VelModel(1.0));
        // Level 0 picks up from Room00, the room where the chosen occupant already stands when the
        // goal is updated.
        ElevatorLevel from = new ElevatorLevel(0, room00, 0, 0, 0, true);
        ElevatorLevel to = new ElevatorLevel(1, room01, 0, 0, 0, true);
        elevator.addLevel(from);
        elevator.addLevel(to);
        // Steering and its seek curve are built before update, and no engine step runs between
        // these calls and the idle check.
        ISeekGoalInstance goal = new ElevatorGoal(false, List.of(elevator), 1).begin(kb, occ);
        goal.generateSteeringBehavior(kb, occ).generateSeekCurve(kb, occ);
        goal.update(kb, occ);

        // A zero clock would let an idle end equal to the bare travel time pass, so the time must
        // be above zero for the sum to be tested.
        assertTrue(kb.getCurrentSimTime() > 0, "time");
        // For example, with the clock at 1.2 s and a travel time of 0 s, the idle end must be 1.2
        // s; 1e-9 absorbs rounding.
        assertEquals(kb.getCurrentSimTime() + from.getTravelTime(to), goal.getIdleInfo(kb, occ).idleEndTime, 1e-9);
    }

    @Test
    void predictionFollowsTheOccupantsVelocity() throws Exception {
        SmallModel.write(dir);
        KB kb = parse("small.txt");
        // Before any step the first occupant is taken to be stationary, so 2 s ahead it is
        // predicted at its own position with a zero direction.
        OccAgent still = kb.getAgents().iterator().next();
        assertEquals(still.getPos(), SteerUtil.getPredPoint(still, 2), "stationary occupant");
        assertEquals(new Vector3d(), SteerUtil.getPredVec(still), "stationary occupant's direction");

        run(kb, 1);
        OccAgent moving = kb.getActiveAgents().iterator().next();
        Vector3d vel = moving.getVel();
        // The speed must be clearly above zero and also not 1, so a prediction that used a unit
        // direction instead of the velocity would land elsewhere.
        assertTrue(vel.length() > 0.1 && Math.abs(vel.length() - 1) > 0.01, "speed " + vel.length());
        Point3d expected = moving.getPos();
        // expected = pos + 2 · vel; from (1, 1, 0) with velocity (0.5, 0, 0) that gives (2, 1, 0).
        expected.scaleAdd(2, vel, expected);
        Point3d pred = SteerUtil.getPredPoint(moving, 2);
        assertTrue(pred.epsilonEquals(expected, 1e-9), pred + " != " + expected);
        // The predicted distance for 2 s must equal the straight distance from the position to the
        // predicted point, that is, the speed times 2.
        assertEquals(SteerUtil.getPredDistance(moving.getOcc(), 2), pred.distance(moving.getPos()), 1e-9);
    }

    @Test
    void postOpChainsAnOrdinaryConsumerInOrder() {
        List<String> calls = new ArrayList<>();
        Steer$IPostOp first = (kb, occ) -> calls.add("first");
        BiConsumer<KB, OccAgent> second = (kb, occ) -> calls.add("second");
        // The inner andThen wraps a plain consumer and the outer one receives a post-op; the null
        // KB and occupant are fine because both lambdas ignore them.
        first.andThen(second).andThen(first).accept(null, null);
        // NOOP's chain adds only the second call, so the list ends with "second".
        Steer.NOOP.andThen(second).accept(null, null);

        assertEquals(List.of("first", "second", "first", "second"), calls);
        // Chaining a post-op after NOOP must return that same post-op, not a wrapper around it.
        assertSame(first, Steer.NOOP.andThen(first));
    }

    /**
     * Parses a written model file from dir into a fresh KB, closing the stream once parsing is
     * done.
     */
    private KB parse(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            SimpleParser p = new SimpleParser(in, dir, name);
            p.run();
            return p.getKB();
        }
    }

    /** The engine's start and steps after its licence check (Engine.runSingleThread), for the occupants; returns the engine */
    private static Engine run(KB kb, double maxTime) throws Exception {
        Param param = kb.getParams();
        Engine engine = new Engine(kb, param, null);
        // dt is read again at each step, so a step size the KB changes during the run takes effect
        // on the next step.
        kb.setDt(param.dt_init);
        kb.trimMeshes(param.max_trim_error);
        kb.updateTrimmedMeshes();
        kb.getPathEstimates().init();
        // Occupants whose init returns false are collected first and removed together after the
        // loop, so the agent set is not changed while it is iterated.
        Set<OccAgent> invalid = new LinkedHashSet<>();
        for (OccAgent a : kb.getAgents()) {
            if (!a.init(kb, param)) invalid.add(a);
        }
        kb.invalidateAgents(invalid);
        kb.getPathEstimates().updateDoorQueues();
        double t = 0;
        // Because the check is t <= maxTime, the last step can end up to one dt past maxTime.
        while (!kb.getAgents().isEmpty() && t <= maxTime) {
            kb.clearPerTimeStepCaches();
            double dt = kb.getDt();
            kb.updateOccFinder(dt);
            // Each step iterates a copy of the agent list, so agents pruned or changed during a
            // phase do not disturb the iteration.
            List<OccAgent> agents = new ArrayList<>(kb.getAgents());
            // Every agent runs preMove before any runs update, then room counts and doors are
            // updated, then the AI cores run; an agent that finishes in one phase is skipped in
            // the later ones.
            for (OccAgent a : agents) if (!a.isDone()) a.preMove(kb, param, dt);
            for (OccAgent a : agents) if (!a.isDone()) a.update(kb, param, dt);
            for (ANode n : kb.getNodes()) n.updateOccupantCounts(kb);
            kb.updateDoors(dt);
            for (OccAgent a : agents) if (!a.isDone()) a.getAiCore().update(engine, kb, a);
            // Time advances only after the AI phase, so the cores see the time at the start of the
            // step.
            t += dt;
            kb.setCurrentSimTime(t);
            // Done agents leave the occupant finder before the KB prunes them.
            for (OccAgent a : agents) if (a.isDone()) kb.getOccFinder().remove(a);
            kb.pruneFinishedAgents();
        }
        return engine;
    }
}
